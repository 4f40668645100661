/*
 * Tests MatchingDetailActivity opened the way the matching tab opens it. The detail screen shows
 * the message the other user sent and a mark for the kind of mark they sent. Its buttons start
 * Facebook profile and Messenger intents, with a web fallback for messages. Closing the screen
 * ends the Volley threads it started.
 */
package com.nordevan.beeech;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.ListFragment;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MatchingDetailActivityTest extends ServerFixture {

    /** The detail screen as a tap on the matched row of fbId opens it. */
    private MatchingDetailActivity openDetail(String fbId) throws Exception {
        // Signs in as 1001 and selects tab 2, whose fragment is tagged "f2".
        MainActivity main = startMain("1001").get();
        ActionBar bar = main.getActionBar();
        bar.selectTab(bar.getTabAt(2));
        idleUntil(() -> main.getFragmentManager().findFragmentByTag("f2") != null
                && ((ListFragment) main.getFragmentManager().findFragmentByTag("f2")).getListAdapter() != null);
        ListFragment list = (ListFragment) main.getFragmentManager().findFragmentByTag("f2");
        for (int i = 0; i < list.getListAdapter().getCount(); i++) {
            if (((FriendsData) list.getListAdapter().getItem(i)).mFbId.equals(fbId)) {
                // Clicks every row whose mFbId equals fbId; the resulting start is captured on the
                // next line.
                list.getListView().performItemClick(null, i, i);
            }
        }
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(MatchingDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail activity is built from the captured intent, so it gets exactly the extras the
        // list sent.
        return Robolectric.buildActivity(MatchingDetailActivity.class, detail).setup().get();
    }

    @Test
    public void detailShowsMessageMarkAndOpensFacebook() throws Exception {
        regist("1001", "1002");
        // 1002 sends "L" with a Japanese message, encoded because it travels in the query string,
        // and 1001 answers "F". The detail screen shows the message decoded.
        call("conreq", "1002", "&FreID=1001&Connection=L&Message=" + Uri.encode("会いたいです"));
        call("conreq", "1001", "&FreID=1002&Connection=F&Message=");
        MatchingDetailActivity detail = openDetail("1002");
        assertEquals("会いたいです", ((TextView) detail.findViewById(R.id.composer)).getText().toString());
        // The mark follows what the other user sent: "L" gives matching_love.
        assertEquals(R.drawable.matching_love, shadowOf(((ImageView) detail.findViewById(R.id.mark)).getDrawable()).getCreatedFromResId());
        detail.findViewById(R.id.fb_btn).performClick();
        // The profile button starts a view intent with the Facebook app's profile scheme and the
        // friend's id.
        assertEquals("fb://profile/1002", shadowOf(detail).getNextStartedActivity().getDataString());
        detail.findViewById(R.id.goto_msg).performClick();
        assertEquals("fb-messenger://compose/1002", shadowOf(detail).getNextStartedActivity().getDataString());
    }

    @Test
    public void closingTheScreenStopsItsQueues() throws Exception {
        // Counts the Volley threads before opening, then waits after destroy until the count has
        // dropped back to that level or below.
        long before = volleyThreads();
        // Only the "tofbID" extra is given, since this test needs no data from the server.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MatchingDetailActivity.class).putExtra("tofbID", "1002");
        Robolectric.buildActivity(MatchingDetailActivity.class, intent).setup().pause().stop().destroy();
        idleUntil(() -> volleyThreads() <= before);
    }

    @Test
    public void noMessageShowsDefaultTextAndMessagesFallBackToTheWeb() throws Exception {
        regist("1001", "1004");
        call("conreq", "1004", "&FreID=1001&Connection=F&Message=");
        call("conreq", "1001", "&FreID=1004&Connection=L&Message=");
        MatchingDetailActivity detail = openDetail("1004");
        // Without a message, the composer shows MATCHING_MSG_NONE filled with the name Jiro. The
        // "F" mark from 1004 gives matching_like.
        assertEquals(detail.getString(R.string.MATCHING_MSG_NONE, "Jiro"), ((TextView) detail.findViewById(R.id.composer)).getText().toString());
        assertEquals(R.drawable.matching_like, shadowOf(((ImageView) detail.findViewById(R.id.mark)).getDrawable()).getCreatedFromResId());

        // no Facebook app: only a browser takes the web page
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/messages/1004"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(web, browser);
        // checkActivities(true) makes a start fail when no activity resolves the intent. Only the
        // web intent has a resolver, so the recorded start is that URL.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        detail.findViewById(R.id.goto_msg).performClick();
        assertEquals(web.getDataString(), shadowOf(detail).getNextStartedActivity().getDataString());
    }
}
