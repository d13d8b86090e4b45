/*
 * Seeds two contacts into the contact_call and contact_pinned tables, opens the contacts settings
 * screen and taps each clear action in turn, checking the row counts and the toast after each.
 */
package valnorel;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceFragment;

import com.valnorel.android.preferences.ValnorelPreferenceActivityContainer;
import com.voxsun.www.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static valnorel.PreferenceTests.*;

/**
 * The contacts settings: clearing the frequently called and the pinned contacts.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsPreferenceFragmentTest {

    @Test
    public void clearRowsEmptyFrequentAndPinnedContacts() {
        SQLiteDatabase db = AccountDatabase.getInstance().getDatabase();
        // Contacts 1 and 2 each get a call count of 3 and a pinned position equal to their id.
        for (long id = 1; id <= 2; id++) {
            ContentValues called = new ContentValues();
            called.put("contact_id", id);
            called.put("call_count", 3);
            db.insert("contact_call", null, called);
            ContentValues pinned = new ContentValues();
            pinned.put("contact_id", id);
            pinned.put("pinned_position", (int) id);
            db.insert("contact_pinned", null, pinned);
        }
        ValnorelPreferenceActivityContainer activity = open(107);
        PreferenceFragment fragment = fragmentOf(activity);

        // Preferences are tapped here by literal key, not by resource string.
        tap(fragment, "pref_key_clear_frequently_called");
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "contact_call"));
        // Clearing the frequently called rows leaves both pinned rows, so each action touches only
        // its own table.
        assertEquals(2, DatabaseUtils.queryNumEntries(db, "contact_pinned"));
        assertEquals(activity.getString(R.string.toast_frequently_called_cleared), ShadowToast.getTextOfLatestToast());

        // The toast checked after each tap is the latest one, so it must match the action just
        // taken.
        tap(fragment, "pref_key_clear_pinned_contacts");
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "contact_pinned"));
        assertEquals(activity.getString(R.string.toast_pinned_contacts_cleared), ShadowToast.getTextOfLatestToast());
    }
}
