/*
 * Drives the app's entry screen, from device registration through server registration to
 * MainActivity. On start it checks Google Play services and loads a GCM registration id cached per
 * app version, registering in the background when none is usable. It then asks the server's status
 * endpoint through a shared Volley queue. For status 1 or 2 it shows the Facebook login button,
 * and once a session is open it fetches the user's id and gender from /me. It then sends the
 * registration request, and a status of 1 opens MainActivity. regid and fbId carry state between
 * these asynchronous callbacks, and the Facebook UiLifecycleHelper must receive every lifecycle
 * call.
 */
package com.nordevan.beeech;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class FBLoginActivity extends Activity {

	/**
	 * Relays this activity's lifecycle and activity results to the Facebook SDK so the active
	 * Session can open after login.
	 */
	private UiLifecycleHelper uiHelper;
	/**
	 * Carries both the status and the registration requests, each tagged with TAG_REQUEST_QUEUE so
	 * onDestroy can cancel whatever is still pending.
	 */
	private RequestQueue mQueue;
	private LoginButton loginButton;

	/**
	 * Created in onStart when Play services are present, or lazily inside the background
	 * registration task.
	 */
	private GoogleCloudMessaging gcm;
	/**
	 * Application context assigned in onCreate, which the lifecycle runs before onStart and the
	 * background task read it.
	 */
	private Context context;

	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	/**
	 * A single identity object used only as the Volley tag, so cancelAll matches exactly the
	 * requests this class added.
	 */
	private final static Object TAG_REQUEST_QUEUE = new Object(); // Volley
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/**
	 * Holds "" when there is no usable registration; requestbeeechRegist adds a DeviceToken to the
	 * URL only when this is non-empty.
	 */
	String regid;
	AtomicInteger msgId = new AtomicInteger();

	public static final String EXTRA_MESSAGE = "message";
	SharedPreferences prefs;
	/**
	 * Sender id passed to GoogleCloudMessaging.register in registerInBackground.
	 */
	String SENDER_ID = "YOUR_SENDER_ID"; // Project Number

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The callback field is non-null here because field initializers run at construction,
		// before onCreate.
		uiHelper = new UiLifecycleHelper(this, callback);
		uiHelper.onCreate(savedInstanceState);

		// Volleyのキュー生成
		mQueue = Volley.newRequestQueue(this);

		setContentView(R.layout.activity_fblogin);
		loginButton = (LoginButton) findViewById(R.id.login_button);
		// Stays hidden until the status response returns 1 or 2.
		loginButton.setVisibility(View.GONE);

		context = getApplicationContext();

	}

	/**
	 * Gets the current registration ID for application on GCM service, if there
	 * is one.
	 * <p>
	 * If result is empty, the registration has failed.
	 * 
	 * @return registration ID, or empty string if there is no existing
	 *         registration ID.
	 */
	private String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			if (Utilitys.Debug)
				Log.i(Utilitys.TAG_LOG, "Registration not found.");

			return "";
		}
		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION,
				Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		// Example: an id stored under versionCode 3 read by versionCode 4 returns "", so onStart
		// registers again and storeRegistrationId overwrites both keys; a missing version reads as
		// Integer.MIN_VALUE and never matches.
		if (registeredVersion != currentVersion) {
			if (Utilitys.Debug)
				Log.i(Utilitys.TAG_LOG, "App version changed.");

			return "";
		}
		return registrationId;
	}

	/**
	 * @return Application's {@code SharedPreferences}.
	 */
	private SharedPreferences getGCMPreferences(Context context) {
		// Reading and storing both go through this file, named after the class's simple name, so
		// the two keys always live together.
		return getSharedPreferences(FBLoginActivity.class.getSimpleName(),
				Context.MODE_PRIVATE);
	}

	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Registers the application with GCM servers asynchronously.
	 * <p>
	 * Stores the registration ID and the app versionCode in the application's
	 * shared preferences.
	 */
	private void registerInBackground() {
		// gcm.register blocks, so it runs in doInBackground; onPostExecute runs on the UI thread,
		// where showing a dialog and queuing Volley are allowed.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(context);
					}
					// If register throws IOException, regid keeps the "" that onStart set, so the
					// later registration URL omits DeviceToken.
					regid = gcm.register(SENDER_ID);
					msg = "Device registered, registration ID=" + regid;

					// Persist the regID - no need to register again.
					storeRegistrationId(context, regid);
				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
				// beeechの運営状況を聞きに行く
				Utilitys.ShowProgressDialog(FBLoginActivity.this);
				// The status request runs whether the GCM registration succeeded or failed.
				requestbeeechStatus();
			}
		}.execute(null, null, null);

	}

	/**
	 * Stores the registration ID and the app versionCode in the application's
	 * {@code SharedPreferences}.
	 * 
	 * @param context
	 *            application's context.
	 * @param regId
	 *            registration ID
	 */
	private void storeRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = getGCMPreferences(context);
		int appVersion = getAppVersion(context);
		if (Utilitys.Debug)
			Log.i(Utilitys.TAG_LOG, "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		// commit writes synchronously; here it runs on the background thread.
		editor.commit();
	}

	/**
	 * Check the device to make sure it has the Google Play Services APK. If it
	 * doesn't, display a dialog that allows users to download the APK from the
	 * Google Play Store or enable it in the device's system settings.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		// Returns false for both recoverable and unsupported results; only the unsupported case
		// also finishes the activity.
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				if (Utilitys.Debug)
					Log.i(Utilitys.TAG_LOG, "This device is not supported.");
				finish();
			}
			return false;
		}
		return true;
	}

	@Override
	public void onStart() {
		super.onStart();
		beeechAnalytics.getInstance().trackActivity("TopPageViewController");

		// All three paths end in requestbeeechStatus; when no id is cached, registration finishes
		// first and its onPostExecute makes the status call.
		if (checkPlayServices()) {
			gcm = GoogleCloudMessaging.getInstance(this);
			regid = getRegistrationId(context);
			if (regid.isEmpty()) {
				registerInBackground();
			} else {
				// beeechの運営状況を聞きに行く
				Utilitys.ShowProgressDialog(FBLoginActivity.this);
				requestbeeechStatus();
			}
		} else {
			// beeechの運営状況を聞きに行く
			Utilitys.ShowProgressDialog(FBLoginActivity.this);
			requestbeeechStatus();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	// beeechの運営状況を聞きに行く
	private void requestbeeechStatus() {
		JsonObjectRequest request = new JsonObjectRequest(com.android.volley.Request.Method.GET,
				Utilitys.BEEECH_STATUS, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// Dismisses the progress dialog that every caller shows before this
						// request.
						Utilitys.DissmissProgressDialog();

						if (!response.toString().equals("")) {
							Utilitys.DissmissProgressDialog();
							if (Utilitys.Debug)
								Log.d(Utilitys.TAG_LOG, "Status response : "
										+ response.toString());

							// If "Status" is missing or not an int, status stays 9999 and the
							// default branch shows the system error dialog.
							int status = 9999;
							try {
								status = response.getInt("Status");
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
							beeechAnalytics.getInstance().trackEvent("TopPageViewController", "STATUS Response", ""+status);
							switch (status) {
							case 1: {
								// ★★★ 通常稼働
								if (Utilitys.Debug)
									Log.d(Utilitys.TAG_LOG, "status 1");
								beeechAnalytics.getInstance().trackEvent("TopPageViewController", "Draw Login", null);
								
								loginButton.setVisibility(View.VISIBLE);
								loginButton.setReadPermissions(Arrays.asList(
										"user_friends",	//友達情報
										"friends_birthday",
										"friends_photos",
										"user_relationship_details"));

								// An already open session goes straight to fetching the profile;
								// otherwise the button's user-info callback fires after login and
								// starts the same fetch.
								Session session = Session.getActiveSession(); 
								if ((session != null) && session.isOpened()) 
								{
									// ログイン済み　→　FB情報取得開始
									getMyFBInfomation();
								}
								else
								{
									// 未ログイン　→　FBとログインするためにボタンの表示
									loginButton
											.setUserInfoChangedCallback(new LoginButton.UserInfoChangedCallback() {
												@Override
												public void onUserInfoFetched(
														GraphUser user) {
													if (Utilitys.Debug)
														Log.d(Utilitys.TAG_LOG,
																"onUserInfoFetched()");
													getMyFBInfomation();
												}
											});
								}

								break;
							}
							// Shows the server message, opens WebViewActivity on "Weburl", and
							// still sets up the login exactly as for status 1; a missing key skips
							// the rest of the try but not the login setup.
							case 2: {
								// ★★★　停止中
								// アラートで文字列を表示し、WebViewで停止
								try {
									Utilitys.ShowErrorDialog(FBLoginActivity.this, response.getString("Message"));
									Intent intent = new Intent(FBLoginActivity.this,
											WebViewActivity.class);
									intent.putExtra("url",
											response.getString("Weburl"));
									startActivity(intent);
								} catch (JSONException e) {
									e.printStackTrace();
								}

								loginButton.setVisibility(View.VISIBLE);
								loginButton.setReadPermissions(Arrays.asList(
										"user_friends",	//友達情報
										"friends_birthday",
										"friends_photos",
										"user_relationship_details"));

								Session session = Session.getActiveSession(); 
								if ((session != null) && session.isOpened()) 
								{
									// ログイン済み　→　FB情報取得開始
									getMyFBInfomation();
								}
								else
								{
									// 未ログイン　→　FBとログインするためにボタンの表示
									loginButton
											.setUserInfoChangedCallback(new LoginButton.UserInfoChangedCallback() {
												@Override
												public void onUserInfoFetched(
														GraphUser user) {
													if (Utilitys.Debug)
														Log.d(Utilitys.TAG_LOG,
																"onUserInfoFetched()");
													getMyFBInfomation();
												}
											});
								}

								break;
							}
							// Like status 2 but without the login button, so the user cannot
							// proceed past this screen.
							case 3: {
								// ★★★　休止中
								// アラートで文字列を表示し、WebViewで停止
								try {
									Utilitys.ShowErrorDialog(FBLoginActivity.this, response.getString("Message"));
									Intent intent = new Intent(FBLoginActivity.this,
											WebViewActivity.class);
									intent.putExtra("url",
											response.getString("Weburl"));
									startActivity(intent);
								} catch (JSONException e) {
									e.printStackTrace();
								}

								break;
							}
							default: {
								Utilitys.ShowErrorDialog(FBLoginActivity.this, getString(R.string.ALERT_DIALOG_SYSTEM_ERROR));
								break;
							}
							}

						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Any network or parse failure dismisses the dialog and shows the generic
						// system error.
						Utilitys.DissmissProgressDialog();
						Utilitys.ShowErrorDialog(FBLoginActivity.this, getString(R.string.ALERT_DIALOG_SYSTEM_ERROR));
					}
				});

		request.setTag(TAG_REQUEST_QUEUE);
		mQueue.add(request);
		mQueue.start();
	}

	/**
	 * Set by the /me callback and read by requestbeeechRegist, so registration must follow a
	 * successful profile fetch.
	 */
	private String fbId = null;

	// ログイン済みか確認して情報を取得する
	private void getMyFBInfomation() {

		Session session = Session.getActiveSession();
		// With no open session nothing happens and no dialog is shown.
		if ((session != null) && session.isOpened()) {
			// 読み込み画面を出す
			Utilitys.ShowProgressDialog(FBLoginActivity.this);

			// Facebooks情報の取得
			String	query = "id,gender,name,picture,interested_in";

			// Requests only the listed fields, with the device's default locale such as "ja_JP".
			Bundle params = new Bundle();
			params.putString("fields", query);
			params.putString("locale", Locale.getDefault().toString());

			Request request = new Request(session, "/me", params, HttpMethod.GET, new Request.Callback() {
				@Override
				public void onCompleted(com.facebook.Response response) {
					beeechAnalytics.getInstance().trackEvent("TopPageViewController", "complete FB infomation", null);

					if (Utilitys.Debug)
						Log.i(Utilitys.TAG_LOG, "Result: " + response.toString());

					GraphObject go = response.getGraphObject();
					// A null graph object means the request failed; the dialog is dismissed and an
					// error shown instead of registering.
					if (go == null) {
						Utilitys.DissmissProgressDialog();
						Utilitys.ShowErrorDialog(FBLoginActivity.this, getString(R.string.ALERT_DIALOG_SYSTEM_ERROR));
						return;
					}
					if (Utilitys.Debug)
						Log.i(Utilitys.TAG_LOG, "" + go.toString());

					fbId = (String) go.getProperty("id");

					// 1== 男の子 2 == 女の子
					int sex = 1;
					String gender = (String) go.getProperty("gender");
					// Maps gender to the server's sex code: null or "male" (any case) gives 1,
					// anything else such as "female" gives 2.
					if (gender == null || gender.equalsIgnoreCase("male")) {
						sex = 1;
					} else {
						sex = 2;
					}
					 // The progress dialog shown above stays up until the registration response
					 // dismisses it.
					 requestbeeechRegist(sex);

				}
			});
			Request.executeBatchAsync(request);

		}
	}

	// Facebook ID + TokenでbeeechのRegistを行う
	private void requestbeeechRegist(int sex) {
		String RegistURL = null;

		try {
			// Example: with regid "" and sex 2 the query is ?FBID=id&Digest=sha1&Sex=2; with a
			// token it also carries Phone=Android and DeviceToken.
			if (regid == null || regid.isEmpty()) {
				RegistURL = Utilitys.BEEECH_REGIST + "?FBID=" + fbId
							+ "&Digest=" + Utilitys.SHA1(fbId)
							+ "&Sex=" + sex;
			} else {
				RegistURL = Utilitys.BEEECH_REGIST + "?FBID=" + fbId
						+ "&Digest=" + Utilitys.SHA1(fbId)
						+ "&Phone=Android"
						+ "&DeviceToken=" + regid
						+ "&Sex=" + sex;
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		JsonObjectRequest request = new JsonObjectRequest(com.android.volley.Request.Method.GET, RegistURL, null,new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				Utilitys.DissmissProgressDialog();

				if (response.toString() == "") {
					Utilitys.ShowErrorDialog(FBLoginActivity.this, getString(R.string.ALERT_DIALOG_SYSTEM_ERROR));
				} else {
					if (Utilitys.Debug)Log.d(Utilitys.TAG_LOG, "Regist response : "+ response.toString());

					int status = 9999;
					try {
						status = response.getInt("Status");
					} catch (JSONException e1) {
						if (Utilitys.Debug)Log.e(Utilitys.TAG_LOG, "" + status);
						e1.printStackTrace();
					}
					beeechAnalytics.getInstance().trackEvent("TopPageViewController", "REGIST Response", ""+status);
					if (Utilitys.Debug)Log.e(Utilitys.TAG_LOG, "" + status);
					switch (status) {
					// Only status 1 leaves this screen, passing fbID to MainActivity and finishing
					// so Back does not return here.
					case 1: {
						Intent intent = new Intent(FBLoginActivity.this,
								MainActivity.class);
						intent.putExtra("fbID", fbId);
						startActivity(intent);

						finish();
						break;
					}
					default: {
						Utilitys.ShowErrorDialog(FBLoginActivity.this,
								getString(R.string.ALERT_DIALOG_SYSTEM_ERROR));
						break;
					}
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Utilitys.DissmissProgressDialog();
				Utilitys.ShowErrorDialog(FBLoginActivity.this,
						getString(R.string.ALERT_DIALOG_SYSTEM_ERROR));
			}
		});

		request.setTag(TAG_REQUEST_QUEUE);

		mQueue.add(request);
		mQueue.start();
	}

	/**
	 * Only logs the state change; continuing after login relies on the LoginButton callback set in
	 * the status handler.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		uiHelper.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarding the result is what lets the Facebook login flow complete and open the
		// session.
		uiHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
		// Cancels tagged requests before stopping the queue, so no listener fires on this
		// destroyed activity.
		mQueue.cancelAll(TAG_REQUEST_QUEUE);
		mQueue.stop();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}

	private void onSessionStateChange(Session session, SessionState state,
			Exception exception) {
		if (Utilitys.Debug)
			Log.d(Utilitys.TAG_LOG, "onSessionStateChange()→ session : "
					+ session + " state : " + state + " Exception : "
					+ exception);

	}
}
