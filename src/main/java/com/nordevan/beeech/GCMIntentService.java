package com.nordevan.beeech;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GCMIntentService extends IntentService {
	public static final int NOTIFICATION_ID = 1;
	private static final String DRAW_NOTIFY = "drawnotify";

	NotificationCompat.Builder builder;

	private NotificationManager mNotificationManager;

	public GCMIntentService() {
		super("GCMIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			/*
			 * Filter messages based on message type; any message types not
			 * handled here are ignored.
			 */
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {
				sendNotification("Send error: " + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
				sendNotification("Deleted messages on server: "
						+ extras.toString());
				// If it's a regular GCM message, do some work.
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				// Simulate work for some arbitrary length of time.
				for (int i = 0; i < 5; i++) {
			        if(Utilitys.Debug){
						Log.i(Utilitys.TAG_LOG, "Working... " + (i + 1) + "/5 @ "
								+ SystemClock.elapsedRealtime());
			        }
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
					}
				}
		        if(Utilitys.Debug){
					Log.i(Utilitys.TAG_LOG, "Completed work @ " + SystemClock.elapsedRealtime());
		        }
				// Post notification of received message.
				String msg = extras.getString("message");
				sendNotification(msg);
		        if(Utilitys.Debug){
					Log.i(Utilitys.TAG_LOG, "Received: " + extras.toString());
		        }
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GCMBroadcastReceiver.completeWakefulIntent(intent);
	}

	// Put the message into a notification and post it, unless notifications
	// are turned off in the preferences.
	private void sendNotification(String msg) {
		 boolean drawNotify = getGCMPreferences(this).getBoolean(DRAW_NOTIFY,true);
		if(drawNotify){
		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, FBLoginActivity.class), 0);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this).setSmallIcon(R.drawable.ic_launcher)
				.setTicker("beeech")
				.setContentTitle("beeech")
				.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
				.setContentText(msg);

		mBuilder.setContentIntent(contentIntent);
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
		}
	}
	
	private SharedPreferences getGCMPreferences(Context context) {
		return getSharedPreferences(FBLoginActivity.class.getSimpleName(),
				Context.MODE_PRIVATE);
	}
}
