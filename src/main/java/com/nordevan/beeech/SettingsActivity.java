/*
 * Settings screen, built as a Fragment, that wires its inflated layout's buttons once the host
 * activity exists. Two buttons open WebViewActivity with a help or support page; four share
 * buttons send a fixed message to specific apps through explicit components or a URL scheme,
 * showing an error dialog when the target is missing. A Facebook LoginButton treats a null user as
 * logout and returns to FBLoginActivity. The screen also shows the app version, a notification
 * checkbox backed by SharedPreferences, and a banner ad. uiHelper is created in onActivityCreated
 * and later receives resume, pause, result and destroy events from the matching fragment
 * callbacks.
 */
package com.nordevan.beeech;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.List;

/**
 * Despite the name this is a Fragment; all view wiring happens in onActivityCreated, after
 * onCreateView has inflated the layout, because getView() is needed.
 */
public class SettingsActivity extends Fragment{

    private LoginButton loginButton;
    private UiLifecycleHelper uiHelper;
    private AdView adView;


    /**
     * Preference key for the notification checkbox; an unset value reads as true.
     */
    private static final String DRAW_NOTIFY = "drawnotify";

    private static final String PROPERTY_APP_VERSION = "appVersion";

    /**
     * Preference key holding the stored registration id, paired with PROPERTY_APP_VERSION.
     */
    public static final String PROPERTY_REG_ID = "registration_id";

    /**
     * Session changes from UiLifecycleHelper go to onSessionStateChange, which only logs them in
     * debug builds.
     */
    private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.settings,container,false);

    }

    private void onSessionStateChange(Session session, SessionState state, Exception exception) {

        if(Utilitys.Debug) Log.d(Utilitys.TAG_LOG,"onSessionStateChange()→ session : " + session + " state : " + state + " Exception : " + exception );
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        beeechAnalytics.getInstance().trackActivity("SettingViewController");


        // Must exist before onResume, onPause, onActivityResult and onDestroyView, since each
        // forwards to it.
        uiHelper = new UiLifecycleHelper(getActivity(), callback);
        uiHelper.onCreate(savedInstanceState);

        // Faq
        Button faq = (Button) getView().findViewById(R.id.faq);
        faq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {



                beeechAnalytics.getInstance().trackEvent("SettingViewController","Go to Beeech FAQ",null);


                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra("url","http://www.beeech.net/faq/");
                startActivity(intent);
            }
        });

        // Contacts
        Button contacts = (Button) getView().findViewById(R.id.contacts);
        contacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                beeechAnalytics.getInstance().trackEvent("SettingViewController","Go to Beeech Contacts",null);


                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra("url","http://www.beeech.net/support/");
                startActivity(intent);
            }
        });


        // Facebook
        Button facebook = (Button) getView().findViewById(R.id.facebook);
        facebook.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");

                // シェアの件名の設定
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));

                // シェアするメッセージの設定
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.SHARE_MSG));

                // send directly to the Facebook app if it is among the share targets
                List<ResolveInfo> activityList = getActivity().getPackageManager().queryIntentActivities(shareIntent, 0);
                // Scans the share targets for one whose activity name contains the Facebook app
                // package and launches only the first match; if none matches, the tap does
                // nothing.
                for (final ResolveInfo app : activityList) {
                    if ((app.activityInfo.name).contains("com.facebook.katana")) {
                        beeechAnalytics.getInstance().trackEvent("SettingViewController","sharedFacebook",null);
                        final ActivityInfo activity = app.activityInfo;
                        final ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
                        // Launched as a new task with an explicit component, so no chooser is
                        // shown.
                        shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        shareIntent.setComponent(name);
                        startActivity(shareIntent);
                        break;
                    }
                }

            }
        });

        // Twitter
        Button twitter = (Button) getView().findViewById(R.id.twitter);
        twitter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    Intent tweetIntent = new Intent(
                            android.content.Intent.ACTION_SEND);

                    tweetIntent.setType("text/plain");
                    tweetIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                    tweetIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.SHARE_MSG));

                    // Explicit component for a fixed package and activity; if it is not installed,
                    // startActivity throws and the catch shows NO_APP_INSTALL.
                    ComponentName name = new ComponentName(
                            "com.twitter.android",
                            "com.twitter.android.PostActivity");
                    tweetIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    tweetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    tweetIntent.setComponent(name);
                    startActivity(tweetIntent);

                    // Logged only after startActivity returns, so failed launches are not counted.
                    beeechAnalytics.getInstance().trackEvent("SettingViewController","sharedTwitter",null);
                } catch (ActivityNotFoundException anfe) {
                    Utilitys.ShowErrorDialog(getActivity(), getString(R.string.NO_APP_INSTALL));
                }

            }
        });

        // whatsApp
        Button whatsup = (Button) getView().findViewById(R.id.whatsup);
        whatsup.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Targets a fixed component directly, with no action set, passing a literal text
                // extra.
                ComponentName name = new ComponentName("com.whatsapp", "com.whatsapp.ContactPicker");
                Intent oShareIntent = new Intent();
                oShareIntent.setComponent(name);
                oShareIntent.setType("text/plain");
                oShareIntent.putExtra(Intent.EXTRA_TEXT, "Your Message");


                try {
                    startActivity(oShareIntent);
                    beeechAnalytics.getInstance().trackEvent("SettingViewController","sharedWhatsApp",null);
                } catch (ActivityNotFoundException anfe) {
                    Utilitys.ShowErrorDialog(getActivity(), getString(R.string.NO_APP_INSTALL));
                }
            }
        });


        // LINE
        Button line = (Button) getView().findViewById(R.id.line);
        line.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Uri uri = Uri.parse("line://msg/text/");
                Intent i = new Intent(Intent.ACTION_VIEW, uri);

                try {
                    startActivity(i);
                    beeechAnalytics.getInstance().trackEvent("SettingViewController","sharedLine",null);
                } catch (ActivityNotFoundException anfe) {
                    Utilitys.ShowErrorDialog(getActivity(), getString(R.string.NO_APP_INSTALL));
                }

            }
        });

        //Facebook Login
        loginButton = (LoginButton) getView().findViewById(R.id.login_button);

        // A null user is handled as a logout: it opens FBLoginActivity and finishes the host
        // activity, closing this screen too.
        loginButton
                .setUserInfoChangedCallback(new LoginButton.UserInfoChangedCallback() {
                    @Override
                    public void onUserInfoFetched(GraphUser user) {
                        // アカウント情報が取得できなかった時はnullが飛んでくる
                        if (user == null) {

                            beeechAnalytics.getInstance().trackEvent("SettingViewController","Beeech Logout",null);



                            Intent intent = new Intent(getActivity(), FBLoginActivity.class);
                            startActivity(intent);
                            getActivity().finish();
                        }
                    }
                });



        // Version
        TextView version = (TextView) getView().findViewById(R.id.version_text);
        // Stays empty if the package lookup fails, so the label reads "Version : ".
        String versionName = "";
        PackageManager packageManager = getActivity().getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(getActivity().getPackageName(), PackageManager.GET_ACTIVITIES);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        version.setText("Version : " + versionName);


        // if already reg_id -> display check.


        CheckBox notify = (CheckBox) getView().findViewById(R.id.notify);

        // 設定から取得
        final SharedPreferences prefs = getGCMPreferences(getActivity().getApplicationContext());

        // Checked only when the pref is true or unset and a registration id exists for the current
        // app version; for example pref unset with no stored id gives unchecked.
        if(prefs.getBoolean(DRAW_NOTIFY,true) && !getRegistrationId(getActivity().getApplicationContext()).isEmpty()) notify.setChecked(true);
        else notify.setChecked(false);

        // Stores only the checkbox state; commit writes synchronously and leaves the registration
        // id untouched.
        notify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                CheckBox checkBox = (CheckBox) v;

                // notify Conf
                boolean checked = checkBox.isChecked();

                // save shared pref
                SharedPreferences.Editor editor= prefs.edit();
                editor.putBoolean(DRAW_NOTIFY, checked);
                editor.commit();
            }
        });


        // add ad banner.
        adView = (AdView) getView().findViewById(R.id.adView);
        // Emulators and one listed device get test ads instead of live ones.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice("0C62C44D01ED8920AA7B919D3204A1D2")
                .build();
        adView.loadAd(adRequest);

    }

    @Override
    public void onResume() {
        super.onResume();
        uiHelper.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        uiHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();
        uiHelper.onPause();
    }

    /**
     * uiHelper and the ad view are released with the view, matching their setup in
     * onActivityCreated.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        uiHelper.onDestroy();
        adView.destroy();
    }

    /**
     * Returns "" when no id is stored or when it was stored under a different versionCode;
     * otherwise returns the stored id.
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            if(Utilitys.Debug)Log.i(Utilitys.TAG_LOG, "Registration not found.");
            return "";
        }
        // A registration ID stored by another app version is treated as missing.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            if(Utilitys.Debug)Log.i(Utilitys.TAG_LOG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Opens the private preferences file named by FBLoginActivity's simple class name; the context
     * parameter is not used.
     */
    private SharedPreferences getGCMPreferences(Context context) {

        return getActivity().getSharedPreferences(FBLoginActivity.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    /**
     * Reads versionCode of this app's own package; the lookup failing is turned into a
     * RuntimeException rather than a default value.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }




}
