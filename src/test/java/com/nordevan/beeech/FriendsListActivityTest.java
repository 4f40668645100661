/*
 * Tests the friends tab, the fragment tagged "f1" in MainActivity signed in as 1001. Setup
 * registers four users, has 1001 send an "L" mark with the message "hello" to 1002 and an "F" mark
 * to 1004, then waits until the list shows those marks. The tests cover name order, row marks,
 * search, the sort menu, opening PostConnectActivity, and deleting a mark by long press.
 */
package com.nordevan.beeech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;

import com.facebook.Session;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class FriendsListActivityTest extends ServerFixture {

    private MainActivity activity;
    private FriendsListActivity fragment;

    @Before
    public void showFriends() throws Exception {
        regist("1001", "1002", "1003", "1004");
        call("conreq", "1001", "&FreID=1002&Connection=L&Message=hello");
        call("conreq", "1001", "&FreID=1004&Connection=F&Message=");
        activity = startMain("1001").get();
        fragment = (FriendsListActivity) activity.getFragmentManager().findFragmentByTag("f1");
        // Waiting for the adapter alone is not enough: the third row must also carry "F", which
        // shows the marks have been merged into the friends list.
        idleUntil(() -> fragment.getListAdapter() != null && "F".equals(friend(2).mConnection));
    }

    private FriendsData friend(int position) {
        // Rows are FriendsData items, read straight from the fragment's adapter.
        return (FriendsData) fragment.getListAdapter().getItem(position);
    }

    private String names() {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < fragment.getListAdapter().getCount(); i++) {
            names.append(friend(i).mName).append(' ');
        }
        // Names are joined with single spaces, so "Akiko Hanako Jiro" means exactly those three
        // rows in that order.
        return names.toString().trim();
    }

    private void longPress(int position) {
        ListView list = fragment.getListView();
        // The long-click listener is called directly, with a null view and the position used as
        // the row id.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
    }

    @Test
    public void friendsSortedByNameWithTheirMarks() {
        // Rows come sorted by name, so position 0 is Akiko (no mark), 1 is Hanako (L, "hello") and
        // 2 is Jiro (F).
        assertEquals("Akiko Hanako Jiro", names());
        assertEquals("L", friend(1).mConnection);
        assertEquals("hello", friend(1).mMessage);
        assertNull(friend(0).mConnection);
        ListAdapter adapter = fragment.getListAdapter();
        View love = adapter.getView(1, null, fragment.getListView());
        assertEquals(View.VISIBLE, love.findViewById(R.id.status_image).getVisibility());
        // A marked row shows its status image built from mark_love, and an unmarked row hides the
        // image with GONE.
        assertEquals(R.drawable.mark_love, shadowOf(((android.widget.ImageView) love.findViewById(R.id.status_image)).getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, adapter.getView(0, null, fragment.getListView()).findViewById(R.id.status_image).getVisibility());
    }

    @Test
    public void searchFiltersByName() throws Exception {
        SearchView search = (SearchView) fragment.getView().findViewById(R.id.search);
        // "KO" keeps Akiko and Hanako but not Jiro, so the match ignores case. The empty query
        // that follows restores all three rows.
        search.setQuery("KO", false);
        idleUntil(() -> names().equals("Akiko Hanako"));
        search.setQuery("", false);
        idleUntil(() -> names().equals("Akiko Hanako Jiro"));
    }

    @Test
    public void sortMenuFiltersBySex() throws Exception {
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.sortmenu));
        String[] choices = {"Akiko Hanako", "Jiro", "Akiko Hanako Jiro"};
        // Dialog items 1, 2 and 0 leave "Akiko Hanako", "Jiro" and all three rows respectively.
        // The sort menu is reopened before each choice.
        int[] items = {1, 2, 0};
        for (int i = 0; i < 3; i++) {
            shadowOf(activity).clickMenuItem(R.id.sortmenu);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(items[i]);
            // Copied into a local so the lambda can capture a value that does not change.
            String expected = choices[i];
            idleUntil(() -> names().equals(expected));
        }
    }

    @Test
    public void failedFriendsQueryShowsSystemError() throws Exception {
        // the Graph API knows no 9999: the friends query answers an error
        MainActivity unknown = startMain("9999").get();
        idleUntil(() -> showsDialog(unknown.getString(R.string.ALERT_DIALOG_SYSTEM_ERROR)));
    }

    @Test
    public void searchAndSexFilterBeforeTheListLoadsChangeNothing() {
        // Closing the active session before a second MainActivity starts means that activity's
        // list never loads. Search and the filter then run against a null adapter, which must stay
        // null and not crash.
        Session.getActiveSession().close();
        MainActivity signedOut = Robolectric.buildActivity(MainActivity.class, activity.getIntent()).setup().get();
        FriendsListActivity list = (FriendsListActivity) signedOut.getFragmentManager().findFragmentByTag("f1");
        ((SearchView) list.getView().findViewById(R.id.search)).setQuery("KO", true);
        shadowOf(signedOut).clickMenuItem(R.id.sortmenu);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertNull(list.getListAdapter());
    }

    @Test
    public void tapOpensPostConnectWithTheFriend() {
        // Tapping row 1 (Hanako) starts PostConnectActivity. The extras carry both ids and the
        // row's name, status and message.
        fragment.getListView().performItemClick(null, 1, 1);
        Intent post = shadowOf(activity).getNextStartedActivity();
        assertEquals(PostConnectActivity.class.getName(), post.getComponent().getClassName());
        assertEquals("1001", post.getStringExtra("fbID"));
        assertEquals("1002", post.getStringExtra("tofbID"));
        assertEquals("Hanako", post.getStringExtra("name"));
        assertEquals("L", post.getStringExtra("status"));
        assertEquals("hello", post.getStringExtra("message"));
    }

    @Test
    public void longPressDeletesConnectionAndReloads() throws Exception {
        longPress(1);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation text comes from DELETE_DIALOG_DISCRIPTION, and its positive button
        // sends the delete.
        assertEquals(activity.getString(R.string.DELETE_DIALOG_DISCRIPTION), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> showsDialog(activity.getString(R.string.DELETE_SUCCESS)));
        assertNull(server.connection("1001", "1002"));
        // After the reload there are still three rows: Hanako has lost her mark and Jiro keeps
        // "F".
        idleUntil(() -> fragment.getListAdapter().getCount() == 3 && friend(1).mConnection == null && "F".equals(friend(2).mConnection));
    }

    @Test
    public void refusedDeleteShowsFailure() throws Exception {
        longPress(1);
        // The mark is deleted on the server before the confirmation is pressed, so the app's own
        // delete is refused.
        call("condel", "1001", "&FreID=1002");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> showsDialog(activity.getString(R.string.DELETE_FAILED)));
    }

    @Test
    public void longPressOnUnmarkedFriendOpensNothing() {
        // The reset comes first, so a null latest dialog proves that the long press on Akiko's
        // unmarked row opened nothing.
        ShadowAlertDialog.reset();
        longPress(0);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
