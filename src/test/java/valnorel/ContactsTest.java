/*
 * Runs the main screen against a content provider registered under the contacts authority, then
 * drives the contacts tab, the dialpad search and the caller-info lookup. startMainScreen
 * registers the provider before building the activity and waits out the splash; settle lets
 * main-looper tasks and background threads catch up before lists or broadcasts are checked. Calls
 * made from the UI are observed as the last broadcast intent.
 */
package valnorel;

import android.Manifest;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valnorel.android.ui.MainActivity;
import com.valnorel.android.util.EmptyContentView;
import com.voxsun.www.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The contacts tab, the dialpad's contact search and the caller info of calls, against the
 * phone's contacts (a test provider holding one contact): a tapped contact or search result is
 * called, without the contacts permission the list asks for it, and a call from the contact's
 * number is shown with the contact's name.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    /** The phone's contacts app: one contact, Bob Stone, with one mobile number. */
    public static class PhoneContacts extends ReadOnlyProvider {
        /**
         * Column name to value for the single row; a requested column not in the map comes back as
         * null.
         */
        private static final Map<String, Object> BOB = new HashMap<>();

        static {
            BOB.put(ContactsContract.Contacts._ID, 1L);
            BOB.put(ContactsContract.Data.CONTACT_ID, 1L);
            BOB.put(ContactsContract.Contacts.LOOKUP_KEY, "bob");
            BOB.put(ContactsContract.Contacts.DISPLAY_NAME_PRIMARY, "Bob Stone");
            BOB.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            BOB.put(ContactsContract.CommonDataKinds.Phone.NUMBER, "5559999");
            BOB.put(ContactsContract.CommonDataKinds.Phone.TYPE, 2);
            BOB.put(ContactsContract.Data.IS_SUPER_PRIMARY, 0);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // With no projection every mapped column is returned, in the map's key order.
            String[] columns = projection != null ? projection : BOB.keySet().toArray(new String[0]);
            MatrixCursor cursor = new MatrixCursor(columns);
            String path = uri.getPath();
            // The contact list, data rows, entity rows and phone lookup each yield Bob's one row;
            // any other path gives an empty cursor with the same columns.
            if (path.equals("/contacts") || path.startsWith("/data") || path.endsWith("/entities")
                    || path.startsWith("/phone_lookup")) {
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    // _ID is 10 for data rows and 1 elsewhere: with projection {_ID,
                    // DISPLAY_NAME_PRIMARY}, a /data path gives [10, Bob Stone] while /contacts
                    // gives [1, Bob Stone].
                    row[i] = columns[i].equals(ContactsContract.Data._ID) && path.startsWith("/data") ? 10L : BOB.get(columns[i]);
                }
                cursor.addRow(row);
            }
            return cursor;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> mainScreen;

    /**
     * Six rounds each advance the main looper's clock by 500 ms, running due tasks, and sleep 100
     * ms of real time so background threads can post results.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 6; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(100);
        }
    }

    private MainActivity startMainScreen() throws InterruptedException {
        // Sets the test clock to the real wall-clock time so time-dependent code sees the current
        // date.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // Registered before the activity is built so its first contacts queries reach
        // PhoneContacts.
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = mainScreen.get();
        for (int i = 0; i < 30 && activity.findViewById(R.id.splash_id).isShown(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        settle();
        return activity;
    }

    /**
     * Selects the page TabFactory gives for 103, then finds the AllContactsFragment among
     * ListsFragment's child fragments; returns null when none is attached.
     */
    private static AllContactsFragment showContactsTab(MainActivity activity) throws InterruptedException {
        ((ViewPager) activity.findViewById(R.id.tab_pager)).setCurrentItem(TabFactory.getTabId(103));
        settle();
        ListsFragment lists = (ListsFragment) activity.getFragmentManager().findFragmentByTag("ListsFragmentTag");
        for (Fragment fragment : lists.getChildFragmentManager().getFragments()) {
            if (fragment instanceof AllContactsFragment) {
                return (AllContactsFragment) fragment;
            }
        }
        return null;
    }

    /**
     * Returns the first matching record's call count, or 0 when the contact has no record, so a
     * never-called contact starts at 0.
     */
    private static int callCount(long contactId) {
        for (ContactCallRecord record : ContactCallRecord.getAll()) {
            if (record.getContactId() == contactId) {
                return record.getCallCount();
            }
        }
        return 0;
    }

    /**
     * Throws IndexOutOfBoundsException if no broadcast has been sent.
     */
    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void contactsTabListsContactsAndCallsTheTappedOne() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        MainActivity activity = startMainScreen();
        AllContactsFragment contacts = showContactsTab(activity);
        ListView list = contacts.getListView();
        View row = list.getChildAt(0);
        assertEquals("Bob Stone", ((TextView) row.findViewById(R.id.contact_list_item_name)).getText().toString());
        // Turning the phone recreates the main screen; the contacts still show.
        activity = mainScreen.recreate().get();
        // Recreation replaces the activity, so the tab and list are looked up again from the new
        // one.
        settle();
        contacts = showContactsTab(activity);
        list = contacts.getListView();
        row = list.getChildAt(0);
        assertEquals("Bob Stone", ((TextView) row.findViewById(R.id.contact_list_item_name)).getText().toString());

        int calledBefore = callCount(1L);
        list.performItemClick(row, 0, list.getItemIdAtPosition(0));
        settle();
        Intent call = lastBroadcast();
        assertEquals("com.valnorel.android.context.ACTION_CALL", call.getAction());
        assertEquals("5559999", call.getStringExtra("EXTRA_NUMBER"));
        // The call counts towards the contact's frequently-called total.
        for (int i = 0; i < 20 && callCount(1L) == calledBefore; i++) {
            // The count rises asynchronously; the loop only sleeps, up to 20 × 50 ms, without
            // idling the looper.
            Thread.sleep(50);
        }
        assertEquals(calledBefore + 1, callCount(1L));
    }

    @Test
    public void withoutContactsPermissionTheListAsksForIt() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        MainActivity activity = startMainScreen();
        AllContactsFragment contacts = showContactsTab(activity);
        EmptyContentView empty = contacts.getView().findViewById(R.id.empty_list_view);
        assertTrue(empty.isShown());
        // getAdapter may be null when nothing was loaded; that counts as an empty list.
        assertEquals(0, contacts.getListView().getAdapter() == null ? 0 : contacts.getListView().getCount());
    }

    @Test
    public void dialpadSearchFindsTheContactByNameAndCallsIt() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        MainActivity activity = startMainScreen();
        activity.findViewById(R.id.floating_action_button).performClick();
        settle();
        ((EditText) activity.findViewById(R.id.digits)).setText("262");
        settle();
        // On the phone keypad B is 2 and O is 6, so 262 spells Bob and matches the one contact.
        SearchFragment search = (SearchFragment) activity.getFragmentManager().findFragmentByTag("smartdial_search");
        ListView results = search.getListView();
        assertEquals(1, results.getCount());

        results.performItemClick(results.getChildAt(0), 0, results.getItemIdAtPosition(0));
        settle();
        assertEquals("5559999", lastBroadcast().getStringExtra("EXTRA_NUMBER"));
    }

    @Test
    public void callFromAContactsNumberIsNamedAfterTheContact() throws Exception {
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        // A call from Bob's number; the id and number are set, the other arguments are null or 0.
        Call call = new Call(app, "caller-info-1", null, "5559999", null, 0);
        // A one-element array lets the anonymous listener hand the loaded info back; it stays null
        // if onInfoLoaded never runs, and the check below then throws.
        final ContactPhotoCache.ContactInfo[] loaded = new ContactPhotoCache.ContactInfo[1];
        ContactPhotoCache.getInstance(app).requestContactPhoto(call, new ContactPhotoCache.ContactPhotoListener() {
            @Override
            public void onPhotoChanged(String callId, ContactPhotoCache.ContactInfo contactInfo) {
            }

            @Override
            public void onInfoLoaded(String callId, ContactPhotoCache.ContactInfo contactInfo) {
                loaded[0] = contactInfo;
            }
        });
        settle();
        assertEquals("Bob Stone", loaded[0].name);
    }

    @Test
    public void contactsGrantedFromTheSearchFillTheContactsTab() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        MainActivity activity = startMainScreen();
        AllContactsFragment contacts = showContactsTab(activity);
        assertEquals(0, contacts.getListView().getCount());
        ((ViewPager) activity.findViewById(R.id.tab_pager)).setCurrentItem(TabFactory.getTabId(101));
        settle();
        // Search is opened from the page TabFactory gives for 101, while the contacts tab above
        // stays empty.
        activity.findViewById(R.id.floating_action_button).performClick();
        settle();
        ((EditText) activity.findViewById(R.id.digits)).setText("2");
        settle();
        SmartDialSearchFragment search = (SmartDialSearchFragment) activity.getFragmentManager().findFragmentByTag("smartdial_search");
        // With the permission denied, typing one digit makes the search show its permission
        // request.
        assertTrue(search.isShowingPermissionRequest());

        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The grant is set on the shadow first, then the result callback is called directly with
        // request code 1, as no system dialog answers under Robolectric.
        search.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_CONTACTS},
                new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        settle();
        // The contacts tab, a separate fragment, now lists the one contact, so the grant reaches
        // it too.
        assertEquals(1, contacts.getListView().getCount());
    }
}
