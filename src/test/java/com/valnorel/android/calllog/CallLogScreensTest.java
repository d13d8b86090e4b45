/*
 * Covers the call log list, the actions on a row, and the call detail screen against the app's own
 * call log table. @Before empties the table, and addCall inserts rows through the content
 * resolver. Each screen is opened with Robolectric, then the looper is settled before fragments,
 * adapters and rows are read. Actions that leave the screen are checked through the last broadcast
 * or the next started activity. Two tests also check drawn pixels for contrast.
 */
package com.valnorel.android.calllog;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.net.Uri;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.os.Looper;
import android.provider.CallLog;
import android.support.v4.view.ViewPager;

import com.valnorel.android.preferences.SettingsActivityTest;
import com.voxsun.www.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import valnorel.CallLogFragment;
import valnorel.CallLogTable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The call log screens: the full log with its all/missed tabs and delete-all, a row's actions,
 * and the details of a call.
 */
@RunWith(RobolectricTestRunner.class)
public class CallLogScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Five rounds, each advancing the looper clock by 500 ms and sleeping 50 ms of real time.
     * Delayed posts within 2.5 s of looper time run, and loader threads get real time to finish.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(50);
        }
    }

    /**
     * Uses the window's current size, so the window must already be laid out; a zero width or
     * height makes createBitmap throw.
     */
    private static Bitmap draw(Activity activity) {
        View window = activity.getWindow().getDecorView();
        Bitmap drawn = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(drawn));
        return drawn;
    }

    /**
     * Each row lasts 30 s, is marked new and is dated ageMillis before now. The returned row URI
     * lets tests compare ids later.
     */
    private Uri addCall(String number, int type, long ageMillis) {
        ContentValues row = new ContentValues();
        row.put(CallLog.Calls.NUMBER, number);
        row.put(CallLog.Calls.TYPE, type);
        row.put(CallLog.Calls.DATE, System.currentTimeMillis() - ageMillis);
        row.put(CallLog.Calls.DURATION, 30);
        row.put(CallLog.Calls.NEW, 1);
        return app.getContentResolver().insert(CallLogTable.CONTENT_URI, row);
    }

    @Before
    public void clearLog() {
        // A null selection deletes every row, so each test starts from an empty log.
        app.getContentResolver().delete(CallLogTable.CONTENT_URI, null, null);
    }

    @Test
    public void allAndMissedTabsListTheLogAndDeleteAllEmptiesIt() throws Exception {
        addCall("5551111", CallLog.Calls.OUTGOING_TYPE, 60_000);
        addCall("5552222", CallLog.Calls.MISSED_TYPE, 120_000);
        CallLogActivity activity = Robolectric.buildActivity(CallLogActivity.class).setup().get();
        settle();
        ViewPager pager = activity.findViewById(R.id.call_log_pager_id);
        assertEquals(2, pager.getAdapter().getCount());
        CallLogFragment all = (CallLogFragment) pager.getAdapter().instantiateItem(pager, 0);
        CallLogFragment missed = (CallLogFragment) pager.getAdapter().instantiateItem(pager, 1);
        assertEquals(2, all.getAdapter().getCount());
        // Of the two calls inserted, only the MISSED_TYPE one shows in the missed tab.
        assertEquals(1, missed.getAdapter().getCount());
        // The tab titles are readable on the strip behind them, as drawn.
        View strip = activity.findViewById(R.id.lists_pager_header);
        // Reaches the title three levels down through first children, so it relies on the strip's
        // current view layout.
        TextView title = (TextView) ((ViewGroup) ((ViewGroup) ((ViewGroup) strip).getChildAt(0)).getChildAt(0)).getChildAt(0);
        Bitmap drawn = draw(activity);
        int[] at = new int[2];
        strip.getLocationInWindow(at);
        // Samples the drawn pixel 2 px inside the strip's top-left corner and requires a contrast
        // ratio of at least 3 against the title's text colour.
        assertTrue(ColorUtils.calculateContrast(title.getCurrentTextColor(), drawn.getPixel(at[0] + 2, at[1] + 2)) >= 3);

        shadowOf(activity).clickMenuItem(R.id.delete_all_id);
        settle();
        // Delete-all asks first; the dialog is found by its fragment tag, and its button1
        // confirms.
        DialogFragment confirm = (DialogFragment) activity.getFragmentManager().findFragmentByTag("ClearCallLogDialogFragment");
        confirm.getDialog().findViewById(R.id.button1).performClick();
        settle();
        assertEquals(0, all.getAdapter().getCount());
        assertEquals(0, missed.getAdapter().getCount());
    }

    @Test
    public void withoutCallLogPermissionTheEmptyLogAsksForIt() throws Exception {
        // The microphone is allowed, the call log is not.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The empty view then shows the permission message, and its action button starts a
        // permission request naming READ_CALL_LOG first.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CALL_LOG);
        ActivityController<CallLogActivity> screen = Robolectric.buildActivity(CallLogActivity.class).setup();
        settle();
        ViewPager pager = screen.get().findViewById(R.id.call_log_pager_id);
        CallLogFragment all = (CallLogFragment) pager.getAdapter().instantiateItem(pager, 0);
        TextView message = all.getView().findViewById(R.id.empty_list_view_message);
        assertEquals(app.getString(R.string.permission_no_calllog), message.getText().toString());
        all.getView().findViewById(R.id.empty_list_view_action).performClick();
        Intent request = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Manifest.permission.READ_CALL_LOG,
                request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0]);

        // Once the call log is allowed, the screen shows the log, even without the microphone.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
        // Pausing and resuming makes the fragment check the permission again. The log is empty
        // from @Before, so the empty-log text shows.
        screen.pause().resume();
        settle();
        assertEquals(app.getString(R.string.call_log_calls_empty), message.getText().toString());
    }

    @Test
    public void rowCallsBackAndItsActionsOpenTheDetails() throws Exception {
        Uri call = addCall("5553333", CallLog.Calls.INCOMING_TYPE, 60_000);
        CallLogActivity activity = Robolectric.buildActivity(CallLogActivity.class).setup().get();
        settle();
        ViewPager pager = activity.findViewById(R.id.call_log_pager_id);
        CallLogFragment all = (CallLogFragment) pager.getAdapter().instantiateItem(pager, 0);
        // The only inserted call is the first row.
        View row = all.getListView().getChildAt(0);

        row.findViewById(R.id.primary_action_button_id).performClick();
        // The call-back goes out as a broadcast, not an activity start.
        Intent callBack = lastBroadcast();
        assertEquals("com.valnorel.android.context.ACTION_CALL", callBack.getAction());
        assertEquals("5553333", callBack.getStringExtra("EXTRA_NUMBER"));

        row.findViewById(R.id.call_log_item_primary_contact_view_id).performClick();
        settle();
        // The row is looked up again because the list rebuilt it when it expanded.
        row = all.getListView().getChildAt(0);
        View details = row.findViewById(R.id.call_log_item_details_action_id);
        assertTrue(details.isShown());
        details.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CallDetailActivity.class.getName(), next.getComponent().getClassName());
        ArrayList<Uri> uris = next.getParcelableArrayListExtra("EXTRA_CALL_LOG_URIS");
        // Compares ids with parseId rather than whole URIs.
        assertEquals(ContentUris.parseId(call), ContentUris.parseId(uris.get(0)));
    }

    @Test
    public void callDetailsShowTheCallCallBackAndRemoveIt() throws Exception {
        Uri call = addCall("5554444", CallLog.Calls.OUTGOING_TYPE, 60_000);
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(call);
        Intent intent = new Intent(app, CallDetailActivity.class).putParcelableArrayListExtra("EXTRA_CALL_LOG_URIS", uris);
        CallDetailActivity activity = Robolectric.buildActivity(CallDetailActivity.class, intent).setup().get();
        settle();
        TextView name = activity.findViewById(R.id.call_detail_caller_name_id);
        // Non-digits are stripped because the number may be shown formatted.
        assertEquals("5554444", name.getText().toString().replaceAll("[^0-9]", ""));
        assertTrue(((ListView) activity.findViewById(R.id.call_detail_call_log_list_id)).getAdapter().getCount() > 0);
        // The up arrow shows on the toolbar, as drawn: its button holds pixels that stand out from the bar.
        Toolbar bar = activity.findViewById(R.id.call_detail_toolbar);
        assertTrue(SettingsActivityTest.drawnContrast(SettingsActivityTest.upButton(bar)) >= 3);

        activity.findViewById(R.id.call_back_id).performClick();
        assertEquals("5554444", lastBroadcast().getStringExtra("EXTRA_NUMBER"));

        // Builds the options menu by hand and runs the remove item as if it were tapped.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        menu.performItemAction(menu.findItem(R.id.menu_remove_from_call_log), 0);
        settle();
        assertTrue(activity.isFinishing());
        Cursor left = app.getContentResolver().query(CallLogTable.CONTENT_URI, null, null, null, null);
        // Only one call was inserted, so removing it leaves the table empty.
        assertEquals(0, left.getCount());
        left.close();
    }

    /**
     * Broadcasts are kept in the order sent, so the last one is the most recent; with none sent,
     * get(-1) throws.
     */
    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }
}
