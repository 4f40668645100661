/*
 * Checks the fourth tab of MainActivity (the fragment tagged f3) for the signed-in user 1001: its
 * web pages, version text, share buttons, notification checkbox and logout. showSettings must run
 * first in each test, because it sets the activity that clicked() reads. The notification tests
 * write the FBLoginActivity preferences before the tab is shown, since the checkbox takes its
 * starting state from them.
 */
package com.nordevan.beeech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.facebook.Session;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class SettingsActivityTest extends ServerFixture {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file the settings tab reads for registration_id, appVersion and
     * drawnotify.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("FBLoginActivity", Context.MODE_PRIVATE);
    private MainActivity activity;

    /**
     * Selecting the tab adds the fragment later, so this waits until f3 exists and has a view
     * before returning that view.
     */
    private View showSettings() throws Exception {
        activity = startMain("1001").get();
        ActionBar bar = activity.getActionBar();
        bar.selectTab(bar.getTabAt(3));
        idleUntil(() -> activity.getFragmentManager().findFragmentByTag("f3") != null
                && activity.getFragmentManager().findFragmentByTag("f3").getView() != null);
        return activity.getFragmentManager().findFragmentByTag("f3").getView();
    }

    /**
     * Returns the intent the click started, or null if nothing was started.
     */
    private Intent clicked(View settings, int button) {
        settings.findViewById(button).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void pagesVersionAndShares() throws Exception {
        // A resolver for plain-text ACTION_SEND that points to the Facebook app, so the Facebook
        // share button finds a target and names its package in the started intent.
        ResolveInfo facebook = new ResolveInfo();
        facebook.activityInfo = new ActivityInfo();
        facebook.activityInfo.name = "com.facebook.katana.ShareLinkActivity";
        facebook.activityInfo.applicationInfo = new ApplicationInfo();
        facebook.activityInfo.applicationInfo.packageName = "com.facebook.katana";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), facebook);
        View settings = showSettings();

        assertEquals("Version : 1.0", ((TextView) settings.findViewById(R.id.version_text)).getText().toString());
        Intent faq = clicked(settings, R.id.faq);
        assertEquals("http://www.beeech.net/faq/", faq.getStringExtra("url"));
        // The FAQ intent is fed to WebViewActivity to check that it loads exactly the url extra.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, faq).setup().get();
        assertEquals(faq.getStringExtra("url"), shadowOf((WebView) page.findViewById(R.id.webView1)).getLastLoadedUrl());
        assertEquals("http://www.beeech.net/support/", clicked(settings, R.id.contacts).getStringExtra("url"));

        Intent share = clicked(settings, R.id.facebook);
        assertEquals("com.facebook.katana", share.getComponent().getPackageName());
        assertEquals(activity.getString(R.string.SHARE_MSG), share.getStringExtra(Intent.EXTRA_TEXT));
        // Twitter and WhatsApp have no resolver registered, yet the intents still start, because
        // Robolectric does not check activities unless asked to.
        assertEquals("com.twitter.android", clicked(settings, R.id.twitter).getComponent().getPackageName());
        assertEquals("com.whatsapp", clicked(settings, R.id.whatsup).getComponent().getPackageName());
        assertEquals("line://msg/text/", clicked(settings, R.id.line).getDataString());
    }

    @Test
    public void missingAppsShowDialog() throws Exception {
        View settings = showSettings();
        // With checking on, starting an intent that nothing resolves fails, and the app then shows
        // the no-app dialog.
        shadowOf(app).checkActivities(true);
        for (int button : new int[] {R.id.twitter, R.id.whatsup, R.id.line}) {
            // Earlier dialogs are cleared so that one left from a previous button cannot satisfy
            // showsDialog.
            ShadowDialog.reset();
            settings.findViewById(button).performClick();
            assertTrue(showsDialog(activity.getString(R.string.NO_APP_INSTALL)));
        }
        settings.findViewById(R.id.facebook).performClick();
        // The Facebook resolver is not registered in this test, so no share activity starts.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void notificationSwitchIsSaved() throws Exception {
        // A registration id stored with appVersion 1 shows the checkbox ticked; the next test
        // shows that appVersion 0 leaves it unticked.
        prefs.edit().putString("registration_id", "reg").putInt("appVersion", 1).commit();
        CheckBox notify = (CheckBox) showSettings().findViewById(R.id.notify);
        assertTrue(notify.isChecked());
        notify.performClick();
        // Each getBoolean default is the opposite of the expected value, so a missing drawnotify
        // key fails the assertion instead of passing.
        assertFalse(prefs.getBoolean("drawnotify", true));
        notify.performClick();
        assertTrue(prefs.getBoolean("drawnotify", false));
    }

    @Test
    public void switchIsOffWithoutRegistrationForThisVersion() throws Exception {
        prefs.edit().putString("registration_id", "reg").putInt("appVersion", 0).commit();
        assertFalse(((CheckBox) showSettings().findViewById(R.id.notify)).isChecked());
    }

    @Test
    public void logoutReturnsToLogin() throws Exception {
        View settings = showSettings();
        // One click on logout starts FBLoginActivity, finishes the main screen and closes the
        // session.
        Intent login = clicked(settings, R.id.login_button);
        assertEquals(FBLoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertFalse(Session.getActiveSession().isOpened());
    }
}
