/*
 * Tests the start-time notification for calls the phone missed, against a fake call log and
 * contacts provider. PhoneData serves both authorities. For the call log it records the selection
 * the app used and returns one missed row for each entry in numbers. For any other authority it
 * returns Bob only when the looked-up number is 5551234. Static fields carry the rows in and the
 * selection out, so a test sets numbers before each start. shownAtStart runs
 * NotificationHelper.init and polls notification id 1 until its ticker names the expected last
 * caller.
 */
package valnorel;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;

import com.valnorel.android.phone.ValnorelApp;
import com.voxsun.www.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * At start the app tells of the calls the phone missed: each new missed call in the phone's call
 * log is looked up in the contacts and shown in one notification (id 1).
 */
@RunWith(RobolectricTestRunner.class)
public class MissedCallNotificationTest {

    /** The phone's call log (the rows given) and contacts (Bob at 5551234). */
    public static class PhoneData extends ReadOnlyProvider {
        /**
         * Overwritten by each call-log query, so the test can check the filter the app asked for.
         */
        static String callLogSelection;
        /**
         * Empty until a test sets it, which gives a call log with no rows.
         */
        static String[] numbers = {};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (CallLog.AUTHORITY.equals(uri.getAuthority())) {
                callLogSelection = selection;
                MatrixCursor calls = new MatrixCursor(projection);
                for (int i = 0; i < numbers.length; i++) {
                    // Values are placed by position, so they fit only a five-column projection in
                    // the order the app asks for. Row i gets id i+1 and date 1000*(i+1), so the
                    // first call is dated 1000.
                    calls.addRow(new Object[]{i + 1, numbers[i], 1000L * (i + 1), 0, CallLog.Calls.MISSED_TYPE});
                }
                return calls;
            }
            MatrixCursor contacts = new MatrixCursor(projection);
            // The contacts lookup is matched on the uri's last path segment, the number.
            if ("5551234".equals(uri.getLastPathSegment())) {
                contacts.addRow(new Object[]{"5551234", "Bob"});
            }
            return contacts;
        }
    }

    /** Runs the start's missed-call check and waits for the notification whose ticker names the last caller. */
    private static Notification shownAtStart(Context app, String lastCaller) throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        String ticker = app.getString(R.string.notification_missedCallTicker, lastCaller);
        NotificationHelper.init(app);
        // Up to 50 rounds 100 ms apart, about five seconds, each idling the main looper first.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Notification shown = shadowOf(manager).getNotification(1);
            // String.valueOf turns a null ticker into the text "null", so a notification with no
            // ticker never matches.
            if (shown != null && ticker.equals(String.valueOf(shown.tickerText))) {
                return shown;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no missed-call notification for " + lastCaller);
    }

    private static String text(Notification shown, String key) {
        return shown.extras.getCharSequence(key).toString();
    }

    @Test
    public void newMissedCallsOfThePhoneAreShownWithTheCallersName() throws Exception {
        Context app = ValnorelApp.getInstance();
        Robolectric.buildContentProvider(PhoneData.class).create(CallLog.AUTHORITY);
        // Both authorities are served by PhoneData instances, so call log and contacts queries
        // share the static fields.
        Robolectric.buildContentProvider(PhoneData.class).create("com.android.contacts");

        PhoneData.numbers = new String[]{"5551234"};
        Notification one = shownAtStart(app, "Bob");
        // The app's selection must ask for missed calls only, and only those still marked new.
        assertTrue(PhoneData.callLogSelection.contains(CallLog.Calls.TYPE + "=" + CallLog.Calls.MISSED_TYPE));
        assertTrue(PhoneData.callLogSelection.contains(CallLog.Calls.NEW + "=1"));
        assertEquals(app.getString(R.string.notification_missedCallTitle), text(one, Notification.EXTRA_TITLE));
        assertEquals("Bob", text(one, Notification.EXTRA_TEXT));
        // The notification is timed at the first row's date, 1000.
        assertEquals(1000L, one.when);
        assertEquals(AppInitializer.CHANNEL_MISSED_CALLS, one.getChannelId());
        assertEquals(Notification.FLAG_AUTO_CANCEL, one.flags & Notification.FLAG_AUTO_CANCEL);

        // A second call, from a hidden number, turns it into a count.
        PhoneData.numbers = new String[]{"5551234", "-2"};
        Notification two = shownAtStart(app, app.getString(R.string.unknown));
        assertEquals(app.getString(R.string.notification_missedCallsTitle), text(two, Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.notification_missedCallsMsg, 2), text(two, Notification.EXTRA_TEXT));
    }
}
