/*
 * Drives FBLoginActivity against the shared test server. Each test launches the activity,
 * sometimes after restarting the server with another status or stopping it. It then idles until a
 * dialog or the login button appears. The checks cover the page that was started, the button's
 * visibility, the registration id saved in preferences, and the user record the server received.
 * The facebook.account property picks the profile the Graph requests return.
 */
package com.nordevan.beeech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class FBLoginActivityTest extends ServerFixture {

    private FBLoginActivity launch() {
        // Every launch starts as account 1001. ShadowAlertDialog is reset so that dialogs from
        // earlier tests cannot satisfy the checks.
        System.setProperty("facebook.account", "1001");
        ShadowAlertDialog.reset();
        return Robolectric.buildActivity(FBLoginActivity.class).setup().get();
    }

    /** Launches as the account and taps the login button once it shows. */
    private FBLoginActivity signIn(String account) throws Exception {
        FBLoginActivity activity = launch();
        // The account is switched after the launch but before the click, so only the sign-in steps
        // that follow the click use the new profile.
        System.setProperty("facebook.account", account);
        idleUntil(() -> loginButton(activity).getVisibility() == View.VISIBLE);
        loginButton(activity).performClick();
        return activity;
    }

    private static View loginButton(FBLoginActivity activity) {
        return activity.findViewById(R.id.login_button);
    }

    @Test
    public void runningServiceShowsLoginButtonAndStoresRegistrationId() throws Exception {
        FBLoginActivity activity = launch();
        idleUntil(() -> loginButton(activity).getVisibility() == View.VISIBLE);
        // The id is read from the "FBLoginActivity" preferences. A non-empty value shows that
        // registration stored one by the time the button appeared.
        String regId = activity.getSharedPreferences("FBLoginActivity", Context.MODE_PRIVATE).getString(FBLoginActivity.PROPERTY_REG_ID, "");
        assertFalse(regId.isEmpty());
    }

    @Test
    public void stoppedServiceShowsMessagePageAndLoginButton() throws Exception {
        restartServer(2);
        FBLoginActivity activity = launch();
        idleUntil(() -> showsDialog("メンテナンス中です"));
        Intent page = shadowOf(activity).getNextStartedActivity();
        // The status page opens in WebViewActivity, with the URL the server returned passed as the
        // "url" extra.
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://localhost/info", page.getStringExtra("url"));
        // Under status 2 the login button still shows after the message; under status 3, below, it
        // stays GONE.
        assertEquals(View.VISIBLE, loginButton(activity).getVisibility());
    }

    @Test
    public void pausedServiceShowsMessageAndPageOnly() throws Exception {
        restartServer(3);
        FBLoginActivity activity = launch();
        idleUntil(() -> showsDialog("メンテナンス中です"));
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        // The page is still started, but sign-in is not offered.
        assertEquals(View.GONE, loginButton(activity).getVisibility());
    }

    @Test
    public void unknownStatusShowsSystemError() throws Exception {
        restartServer(9);
        FBLoginActivity activity = launch();
        idleUntil(() -> showsDialog(activity.getString(R.string.ALERT_DIALOG_SYSTEM_ERROR)));
        assertEquals(View.GONE, loginButton(activity).getVisibility());
    }

    @Test
    public void noAnswerShowsSystemError() throws Exception {
        // With the server stopped, the status request gets no answer at all.
        server.stop();
        FBLoginActivity activity = launch();
        idleUntil(() -> showsDialog(activity.getString(R.string.ALERT_DIALOG_SYSTEM_ERROR)));
    }

    @Test
    public void signInRegistersAndOpensMain() throws Exception {
        FBLoginActivity activity = launch();
        idleUntil(() -> loginButton(activity).getVisibility() == View.VISIBLE);
        loginButton(activity).performClick();
        // Finishing is taken as the sign that the main screen was started; the started intent is
        // read right after.
        idleUntil(activity::isFinishing);
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("1001", main.getStringExtra("fbID"));
        String regId = activity.getSharedPreferences("FBLoginActivity", Context.MODE_PRIVATE).getString(FBLoginActivity.PROPERTY_REG_ID, "");
        // The profile of 1001 registers with Sex 1, the saved registration id as DeviceToken, and
        // "Android" as Phone.
        assertEquals(1, server.user("1001").getInt("Sex"));
        assertEquals(regId, server.user("1001").getString("DeviceToken"));
        assertEquals("Android", server.user("1001").getString("Phone"));
    }

    @Test
    public void femaleRegistersAsTwo() throws Exception {
        FBLoginActivity activity = signIn("1002");
        idleUntil(activity::isFinishing);
        // Profile 1002 registers with Sex 2, unlike 1001.
        assertEquals(2, server.user("1002").getInt("Sex"));
    }

    @Test
    public void profileWithoutGenderRegistersAsOne() throws Exception {
        FBLoginActivity activity = signIn("1006");
        idleUntil(activity::isFinishing);
        // A profile with no gender gets the same value 1 as account 1001.
        assertEquals(1, server.user("1006").getInt("Sex"));
    }

    @Test
    public void failedProfileShowsSystemError() throws Exception {
        // the Graph API knows no 9999: /me answers an error
        FBLoginActivity activity = signIn("9999");
        idleUntil(() -> showsDialog(activity.getString(R.string.ALERT_DIALOG_SYSTEM_ERROR)));
        // After the error the login screen stays open.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void refusedRegistShowsSystemError() throws Exception {
        // the app sends the id unencoded: the server reads "10 05" and refuses its digest
        FBLoginActivity activity = signIn("10+05");
        idleUntil(() -> showsDialog(activity.getString(R.string.ALERT_DIALOG_SYSTEM_ERROR)));
        assertFalse(activity.isFinishing());
        // No user exists under the decoded id, so the registration left no record.
        assertTrue(server.user("10 05") == null);
    }
}
