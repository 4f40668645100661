/*
 * Tests the love letter tab, tab index 1 with the fragment tagged "f4", for user 1001. Each row
 * describes someone who sent 1001 an "L" mark by sex and age band. A sender whose profile query
 * fails brings up the system error dialog, and an empty list shows no rows and no error.
 */
package com.nordevan.beeech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.ActionBar;
import android.app.ListFragment;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class LoveletterListActivityTest extends ServerFixture {

    private ListFragment showLoveLetters(MainActivity activity) throws Exception {
        ActionBar bar = activity.getActionBar();
        bar.selectTab(bar.getTabAt(1));
        // Selecting the tab creates the fragment asynchronously, so the test waits until the
        // fragment exists and its adapter is set.
        idleUntil(() -> activity.getFragmentManager().findFragmentByTag("f4") != null
                && ((ListFragment) activity.getFragmentManager().findFragmentByTag("f4")).getListAdapter() != null);
        return (ListFragment) activity.getFragmentManager().findFragmentByTag("f4");
    }

    @Test
    public void rowsTellSexAndAgeOfLoveSenders() throws Exception {
        regist("1001", "1002", "1003", "1004", "9998");
        call("conreq", "1002", "&FreID=1001&Connection=L&Message=");
        // 1002, 9998 and 1003 send "L" to 1001, while 1004 sends "F".
        call("conreq", "9998", "&FreID=1001&Connection=L&Message=");
        call("conreq", "1003", "&FreID=1001&Connection=L&Message=");
        call("conreq", "1004", "&FreID=1001&Connection=F&Message=");
        MainActivity activity = startMain("1001").get();
        ListFragment fragment = showLoveLetters(activity);

        Set<String> rows = new HashSet<>();
        for (int i = 0; i < fragment.getListAdapter().getCount(); i++) {
            TextView row = (TextView) fragment.getListAdapter().getView(i, null, fragment.getListView()).findViewById(R.id.loveletter_discription);
            // Rows are gathered into a set, so their order does not matter and identical rows
            // would count once.
            rows.add(row.getText().toString());
        }
        // Age band in decades from a 1995 birth year: for example, 23 years after 1995 gives 23 /
        // 10 = 2.
        int band = (Calendar.getInstance().get(Calendar.YEAR) - 1995) / 10;
        // 1002 was born in 1995; 1003's birthday is unknown; the Graph API knows nothing of 9998
        assertEquals(new HashSet<>(Arrays.asList(
                activity.getString(R.string.LOVELETTER_TEXT, "女性 " + activity.getString(R.string.LOVELETTER_AGE, band)),
                activity.getString(R.string.LOVELETTER_TEXT, "女性 "),
                activity.getString(R.string.LOVELETTER_TEXT, ""))), rows);
    }

    @Test
    public void failedProfileQueryShowsSystemError() throws Exception {
        regist("1002");
        // 1002 marks 9999, a profile the Graph requests cannot answer.
        call("conreq", "1002", "&FreID=9999&Connection=L&Message=");
        MainActivity activity = openTabAsUnknown(1);
        idleUntil(() -> showsDialog(activity.getString(R.string.ALERT_DIALOG_SYSTEM_ERROR)));
    }

    @Test
    public void noLettersShowNoRowsAndNoError() throws Exception {
        regist("1001");
        MainActivity activity = startMain("1001").get();
        // With no letters the adapter is set but empty, and no error dialog appears.
        assertEquals(0, showLoveLetters(activity).getListAdapter().getCount());
        assertFalse(showsDialog(activity.getString(R.string.ALERT_DIALOG_SYSTEM_ERROR)));
    }
}
