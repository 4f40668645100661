/*
 * Follows a push end to end under Robolectric. A broadcast with the GCM receive action reaches
 * GCMBroadcastReceiver, which starts GCMIntentService. The test then runs that service's intent by
 * hand and reads the notifications the NotificationManager holds. The tests check the text posted
 * for plain messages, for send errors and for deleted messages, and that nothing is posted when
 * notifications are switched off.
 */
package com.nordevan.beeech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Delivers the push as the host does and runs the service that the receiver started. */
    private List<Notification> push(Intent push) {
        // The action must match the receiver's intent filter, and setPackage limits delivery to
        // this app.
        app.sendBroadcast(push.setAction("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName()));
        // sendBroadcast is asynchronous, so the main looper has to idle before the receiver runs.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run started services by itself, so the captured intent is handed to
        // a service built here.
        Robolectric.buildIntentService(GCMIntentService.class, started).create().handleIntent();
        // Returns every notification posted so far, not only the one this push created.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void messagePushPostsNotification() {
        List<Notification> posted = push(new Intent().putExtra("message", "Hanakoさんからいいね！が届きました"));
        assertEquals(1, posted.size());
        // The "message" extra becomes the notification's content text unchanged.
        assertEquals("Hanakoさんからいいね！が届きました", shadowOf(posted.get(0)).getContentText().toString());
    }

    @Test
    public void sendErrorAndDeletedPushesPostTheirTexts() {
        List<Notification> posted = push(new Intent().putExtra("message_type", "send_error").putExtra("message", "x"));
        // The send_error and deleted_messages types are posted with fixed prefixes instead of the
        // raw message.
        assertTrue(shadowOf(posted.get(0)).getContentText().toString().startsWith("Send error: "));
        posted = push(new Intent().putExtra("message_type", "deleted_messages").putExtra("total_deleted", "3"));
        assertTrue(shadowOf(posted.get(0)).getContentText().toString().startsWith("Deleted messages on server: "));
    }

    @Test
    public void switchOffPostsNothing() {
        // Setting "drawnotify" to false in the "FBLoginActivity" preferences switches posting off.
        // commit writes it synchronously, before the push arrives.
        app.getSharedPreferences("FBLoginActivity", Context.MODE_PRIVATE).edit().putBoolean("drawnotify", false).commit();
        assertEquals(0, push(new Intent().putExtra("message_type", "send_error").putExtra("message", "x")).size());
    }
}
