/*
 * Tests the matching tab for 1001, tab 2 with the fragment tagged "f2". Setup: 1002 and 1001 mark
 * each other, 1003 marks 1001 one way, and a fake store is bound for the billing intent. A matched
 * row shows openly, while a one-way row is covered. Opening a covered row goes through the store's
 * purchase, after which the server's Mode for that pair changes from "H" to "M" and the purchase
 * is consumed.
 */
package com.nordevan.beeech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.android.vending.billing.InAppBillingService;
import com.facebook.Session;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class MatchingListActivityTest extends ServerFixture {

    private final Application app = RuntimeEnvironment.getApplication();
    private InAppBillingService store;
    private MainActivity activity;
    private MatchingListActivity fragment;

    @Before
    public void connect() throws Exception {
        regist("1001", "1002", "1003");
        call("conreq", "1002", "&FreID=1001&Connection=L&Message=");
        call("conreq", "1001", "&FreID=1002&Connection=F&Message=");
        call("conreq", "1003", "&FreID=1001&Connection=F&Message=");
        // the store, as the host binds it for the billing intent
        store = new InAppBillingService(app);
        // Binding an intent with this action and package returns this store instance, so a test
        // can seed purchases in it and read them back.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", InAppBillingService.class.getName()), store);
    }

    private void showMatching() throws Exception {
        activity = startMain("1001").get();
        selectMatching();
    }

    private void selectMatching() throws Exception {
        ActionBar bar = activity.getActionBar();
        bar.selectTab(bar.getTabAt(2));
        // The fragment field is assigned inside the condition, so once the wait ends it holds the
        // fragment that was found.
        idleUntil(() -> (fragment = (MatchingListActivity) activity.getFragmentManager().findFragmentByTag("f2")) != null
                && fragment.getListAdapter() != null);
    }

    private int row(String fbId) {
        for (int i = 0; i < fragment.getListAdapter().getCount(); i++) {
            if (((FriendsData) fragment.getListAdapter().getItem(i)).mFbId.equals(fbId)) {
                return i;
            }
        }
        // Throws an error naming fbId instead of returning an index, so a missing row fails at
        // once.
        throw new AssertionError("no row for " + fbId);
    }

    private boolean covered(String fbId) {
        // A row counts as covered when its R.id.hidden view is VISIBLE.
        return fragment.getListAdapter().getView(row(fbId), null, fragment.getListView()).findViewById(R.id.hidden).getVisibility() == View.VISIBLE;
    }

    /** Taps the covered row and answers the dialog with open. */
    private void open(String fbId) {
        fragment.getListView().performItemClick(null, row(fbId), row(fbId));
        // Tapping a covered row brings up a confirmation dialog, and its positive button starts
        // the opening.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private String serverMode(String fbId) throws Exception {
        // Reads the server's match list for 1001 directly and returns the "Mode" of fbId's entry,
        // or null when fbId has no entry.
        JSONArray list = call("matchlist", "1001", "").getJSONArray("Frelist");
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString("FreID").equals(fbId)) {
                return list.getJSONObject(i).getString("Mode");
            }
        }
        return null;
    }

    @Test
    public void matchedRowsShowNamesOthersAreCovered() throws Exception {
        showMatching();
        // Two rows: 1002 is matched and shown uncovered, and 1003 is covered. 1003's name is still
        // loaded into its item.
        assertEquals(2, fragment.getListAdapter().getCount());
        assertEquals("Hanako", ((FriendsData) fragment.getListAdapter().getItem(row("1002"))).mName);
        assertEquals("Akiko", ((FriendsData) fragment.getListAdapter().getItem(row("1003"))).mName);
        assertEquals(false, covered("1002"));
        assertTrue(covered("1003"));
    }

    @Test
    public void signedOutListShowsWithoutNames() throws Exception {
        activity = startMain("1001").get();
        // The session is closed after MainActivity starts but before the tab opens. Rows still
        // arrive without names, and no dialog is left showing.
        Session.getActiveSession().close();
        selectMatching();
        assertEquals(2, fragment.getListAdapter().getCount());
        assertEquals(null, ((FriendsData) fragment.getListAdapter().getItem(row("1002"))).mName);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void failedNameQueryShowsSystemError() throws Exception {
        call("conreq", "1002", "&FreID=9999&Connection=L&Message=");
        MainActivity unknown = openTabAsUnknown(2);
        idleUntil(() -> showsDialog(unknown.getString(R.string.ALERT_DIALOG_SYSTEM_ERROR)));
    }

    @Test
    public void answersAfterLeavingAreDropped() throws Exception {
        // the server holds its answers until the screen is gone; 1004 is not registered, so the match list is refused
        synchronized (server) {
            ActivityController<MainActivity> main = startMain("1004");
            activity = main.get();
            activity.getActionBar().selectTab(activity.getActionBar().getTabAt(2));
            shadowOf(Looper.getMainLooper()).idle();
            main.pause().stop().destroy();
        }
        // After the lock is released, 50 rounds of 20 ms (about 1 s) let the held answers arrive
        // after destroy. The test passes as long as nothing throws.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void paidPurchaseOpensMatchAndIsConsumed() throws Exception {
        showMatching();
        open("1003");
        ShadowActivity main = shadowOf(activity);
        // Waits until the activity has launched the purchase IntentSender.
        idleUntil(() -> main.getLastIntentSenderRequest() != null);
        ShadowActivity.IntentSenderRequest request = main.getLastIntentSenderRequest();
        // Sending the request starts the store's purchase screen, whose intent carries the product
        // sku.
        request.send();
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.in_app_Product, screen.getStringExtra("sku"));
        // The store's purchase result goes back under the same request code, as the host would
        // return it.
        main.callOnActivityResult(request.requestCode, Activity.RESULT_OK, store.purchase(screen));
        idleUntil(() -> fragment.getListAdapter().getCount() == 2 && !covered("1003"));
        assertEquals("M", serverMode("1003"));
        // The purchase list for "inapp" is empty again, so the bought item was consumed after
        // opening.
        assertEquals(0, store.getPurchases(3, app.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").size());
    }

    @Test
    public void unpaidOpensNothing() throws Exception {
        showMatching();
        open("1003");
        idleUntil(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
        // Answers with a cancelled result; the row stays covered and the server keeps "H".
        shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(covered("1003"));
        assertEquals("H", serverMode("1003"));
    }

    @Test
    public void ownedAlreadyOpensMatch() throws Exception {
        // The product is owned before the screen starts, so opening reaches "M" without the test
        // answering any purchase screen.
        store.purchase(new Intent().putExtra("sku", MainActivity.in_app_Product));
        showMatching();
        open("1003");
        idleUntil(() -> fragment.getListAdapter().getCount() == 2 && !covered("1003"));
        assertEquals("M", serverMode("1003"));
    }

    @Test
    public void refusedCheckShowsFailure() throws Exception {
        showMatching();
        // 1003's mark is deleted on the server before the tap, so the check is refused. No
        // purchase request follows.
        call("condel", "1003", "&FreID=1001");
        open("1003");
        idleUntil(() -> showsDialog(activity.getString(R.string.MATCHING_OPEN_FAILED)));
        assertEquals(null, shadowOf(activity).getLastIntentSenderRequest());
    }
}
