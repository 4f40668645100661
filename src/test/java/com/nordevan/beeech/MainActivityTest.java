/*
 * Checks that MainActivity for a registered user has four tabs in a fixed order. Each tab attaches
 * its fragment under a fixed tag and detaches the one shown before it. One service connection is
 * bound while the activity lives and unbound when it is destroyed.
 */
package com.nordevan.beeech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Fragment;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class MainActivityTest extends ServerFixture {

    @Test
    public void tabsSwitchFragmentsAndBillingIsBound() throws Exception {
        regist("1001");
        ActivityController<MainActivity> controller = startMain("1001");
        MainActivity activity = controller.get();
        ActionBar bar = activity.getActionBar();
        // The texts, fragment classes and tags line up by index: tab 1 shows
        // LoveletterListActivity under "f4", tab 2 shows MatchingListActivity under "f2", and so
        // on.
        String[] texts = {activity.getString(R.string.TAB_ITEM_1), activity.getString(R.string.TAB_ITEM_4),
                activity.getString(R.string.TAB_ITEM_2), activity.getString(R.string.TAB_ITEM_3)};
        Class<?>[] fragments = {FriendsListActivity.class, LoveletterListActivity.class, MatchingListActivity.class, SettingsActivity.class};
        String[] tags = {"f1", "f4", "f2", "f3"};
        assertEquals(4, bar.getTabCount());
        Fragment previous = null;
        for (int i = 0; i < 4; i++) {
            assertEquals(texts[i], bar.getTabAt(i).getText());
            bar.selectTab(bar.getTabAt(i));
            // Idling lets the fragment transaction from selectTab commit before the lookup.
            shadowOf(Looper.getMainLooper()).idle();
            Fragment shown = activity.getFragmentManager().findFragmentByTag(tags[i]);
            assertEquals(fragments[i], shown.getClass());
            assertTrue(shown.isAdded() && !shown.isDetached());
            if (previous != null) {
                // Switching tabs detaches the previous fragment rather than removing it.
                assertTrue(previous.isDetached());
            }
            previous = shown;
        }
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
        controller.pause().stop().destroy();
        // Destroying the activity releases the same single connection.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        // The destroy is for good, not for a configuration change.
        assertFalse(activity.isChangingConfigurations());
    }
}
