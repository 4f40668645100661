/*
 * Drives PostConnectActivity, opened by user 1001 for user 1002 with status F and an empty
 * message, against the fixture's server. Each test clicks a button, confirms through send() and
 * then waits with idleUntil, because the answer comes back off the main thread. It then checks the
 * connection the server stored, the dialog shown or the activity started. openForHanako opens the
 * session after the fixture has cleared it, because JUnit runs a superclass @Before method before
 * a subclass one.
 */
package com.nordevan.beeech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.facebook.Session;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class PostConnectActivityTest extends ServerFixture {

    private PostConnectActivity activity;

    @Before
    public void openForHanako() {
        Session.openForAccount("1001");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostConnectActivity.class)
                .putExtra("fbID", "1001").putExtra("tofbID", "1002").putExtra("name", "Hanako")
                .putExtra("status", "F").putExtra("message", "");
        activity = Robolectric.buildActivity(PostConnectActivity.class, intent).setup().get();
    }

    /**
     * Presses the positive button of the newest alert dialog after checking that it is the post
     * confirmation. Callers must have clicked a send button just before this, or the latest dialog
     * is some other one.
     */
    private void send() {
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.POST_DIALOG_TITLE), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void loveWithMessageIsSentAndScreenCloses() throws Exception {
        // Only a registered sender is accepted by the server; errorsShowTheirDialogs relies on the
        // refusal that follows when 1001 is not registered.
        regist("1001");
        // The intent's status F shows up as the like button being selected.
        assertTrue(activity.findViewById(R.id.button_like).isSelected());
        assertFalse(activity.findViewById(R.id.button_love).isSelected());
        activity.findViewById(R.id.button_love).performClick();
        send();
        idleUntil(activity::isFinishing);
        assertEquals("L", server.connection("1001", "1002").getString("Connection"));
        // The message extra is empty, so the stored message is expected to be the default string.
        assertEquals(activity.getString(R.string.POST_MSG_DEFAULT), server.connection("1001", "1002").getString("Message"));
    }

    @Test
    public void sentWithoutFacebookSessionStillCloses() throws Exception {
        regist("1001");
        // The session is closed before sending, and the server still stores F, so the post does
        // not depend on an open Facebook session.
        Session.getActiveSession().close();
        activity.findViewById(R.id.button_like).performClick();
        send();
        idleUntil(activity::isFinishing);
        assertEquals("F", server.connection("1001", "1002").getString("Connection"));
    }

    @Test
    public void closingTheScreenStopsItsQueues() throws Exception {
        // A second screen is built from the same intent and then destroyed. The Volley thread
        // count must fall back to the earlier count or lower, which shows that teardown ends that
        // screen's dispatchers.
        long before = volleyThreads();
        Robolectric.buildActivity(PostConnectActivity.class, activity.getIntent()).setup().pause().stop().destroy();
        idleUntil(() -> volleyThreads() <= before);
    }

    @Test
    public void errorsShowTheirDialogs() throws Exception {
        EditText composer = (EditText) activity.findViewById(R.id.composer);
        // 151 characters give the too-long dialog straight away, with no confirmation to press.
        composer.setText(new String(new char[151]).replace('\0', 'あ'));
        activity.findViewById(R.id.button_like).performClick();
        assertTrue(showsDialog(activity.getString(R.string.POST_ERROR_MSG_OVER)));

        // 1001 is not registered: the server refuses
        composer.setText("よろしく");
        activity.findViewById(R.id.button_like).performClick();
        send();
        idleUntil(() -> showsDialog(activity.getString(R.string.POST_DIALOG_FAILED)));
        // After a refused post, the screen stays open so the user can retry.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void profileButtonOpensFacebook() {
        activity.findViewById(R.id.fb_btn).performClick();
        // The profile link is built from the tofbID extra (1002), not from the sender's id.
        assertEquals("fb://profile/1002", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
