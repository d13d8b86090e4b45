/*
 * Tests the main screen's recents tab against call-log rows written through the content resolver:
 * two calls from the last minutes and a missed call twenty days old. After the splash hides, it
 * reads the badge on the tab header and switches the pager to the recents tab. It then finds the
 * call-log fragment among the lists fragment's children, counts its rows, clicks the list footer
 * and finally switches tabs to see the badge hidden.
 */
package valnorel;

import android.app.Application;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CallLog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valnorel.android.calllog.CallLogActivity;
import com.valnorel.android.ui.MainActivity;
import com.voxsun.www.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen's recent calls tab: the last two weeks of the log, the badge of unseen missed
 * calls, and the footer that opens the whole log.
 */
@RunWith(RobolectricTestRunner.class)
public class RecentsTabTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each row is marked new, lasts 30 s and is dated ageMillis before now.
     */
    private void addCall(String number, int type, long ageMillis) {
        ContentValues row = new ContentValues();
        row.put(CallLog.Calls.NUMBER, number);
        row.put(CallLog.Calls.TYPE, type);
        row.put(CallLog.Calls.DATE, System.currentTimeMillis() - ageMillis);
        row.put(CallLog.Calls.DURATION, 30);
        row.put(CallLog.Calls.NEW, 1);
        app.getContentResolver().insert(CallLogTable.CONTENT_URI, row);
    }

    /**
     * Lets time pass in four steps, each moving the main looper's clock 500 ms forward to run
     * delayed tasks, then sleeping 50 ms for background threads.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(50);
        }
    }

    @Test
    public void recentsListTwoWeeksBadgeMissedCallsAndOpenTheLog() throws Exception {
        // Aligns Robolectric's clock with real time, because the rows are dated from
        // System.currentTimeMillis.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // Empties the table first, so only the three rows below are counted.
        app.getContentResolver().delete(CallLogTable.CONTENT_URI, null, null);
        addCall("5551111", CallLog.Calls.MISSED_TYPE, 60_000);
        addCall("5552222", CallLog.Calls.OUTGOING_TYPE, 120_000);
        // Twenty days old: left out of the two-week list, yet it is a new missed call, so the
        // badge's count of 2 includes it with the first row.
        addCall("5553333", CallLog.Calls.MISSED_TYPE, 20L * 24 * 60 * 60 * 1000);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits up to about 3 s for the splash to hide.
        for (int i = 0; i < 30 && activity.findViewById(R.id.splash_id).isShown(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        settle();
        // The header's first child holds one view per tab, and TabFactory.getTabId gives the tab's
        // position from its code.
        View recentsTab = ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.lists_pager_header)).getChildAt(0))
                .getChildAt(TabFactory.getTabId(102));
        TextView badge = (TextView) recentsTab.findViewWithTag("badge");
        assertEquals("2", badge.getText().toString());

        ViewPager pager = activity.findViewById(R.id.tab_pager);
        pager.setCurrentItem(TabFactory.getTabId(102));
        settle();
        CallLogFragment recents = null;
        ListsFragment lists = (ListsFragment) activity.getFragmentManager().findFragmentByTag("ListsFragmentTag");
        for (Fragment fragment : lists.getChildFragmentManager().getFragments()) {
            if (fragment instanceof CallLogFragment) {
                recents = (CallLogFragment) fragment;
            }
        }
        // Only the two calls from the last minutes are listed.
        assertEquals(2, recents.getAdapter().getCount());

        View footer = recents.getListView().findViewById(R.id.call_log_listview_footer_id);
        footer.performClick();
        Intent next;
        boolean opened = false;
        // Drains every recorded activity start and notes whether any targets the call-log
        // activity; intents without a component compare as null and never match.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            opened |= CallLogActivity.class.getName().equals(next.getComponent() == null ? null : next.getComponent().getClassName());
        }
        assertTrue(opened);

        // Leaving the tab marks the missed calls seen.
        pager.setCurrentItem(TabFactory.getTabId(103));
        settle();
        assertFalse(badge.isShown());
    }
}
