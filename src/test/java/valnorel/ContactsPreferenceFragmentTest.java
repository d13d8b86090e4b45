package valnorel;

import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.valnorel.android.preferences.ValnorelPreferenceActivityContainer;
import com.voxsun.www.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The contacts settings: clearing the frequently called and the pinned contacts.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsPreferenceFragmentTest {

    /** Taps the row of the preference, as a finger on the list would. */
    private static void tap(PreferenceFragment fragment, String key) {
        Preference preference = fragment.findPreference(key);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = fragment.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                View row = adapter.getView(i, null, list);
                list.performItemClick(row, i, adapter.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    @Test
    public void clearRowsEmptyFrequentAndPinnedContacts() {
        SQLiteDatabase db = AccountDatabase.getInstance().getDatabase();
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
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ValnorelPreferenceActivityContainer.class)
                .putExtra("PreferenceFragmentTag", 107);
        ValnorelPreferenceActivityContainer activity =
                Robolectric.buildActivity(ValnorelPreferenceActivityContainer.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.container);

        tap(fragment, "pref_key_clear_frequently_called");
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "contact_call"));
        assertEquals(2, DatabaseUtils.queryNumEntries(db, "contact_pinned"));
        assertEquals(activity.getString(R.string.toast_frequently_called_cleared), ShadowToast.getTextOfLatestToast());

        tap(fragment, "pref_key_clear_pinned_contacts");
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "contact_pinned"));
        assertEquals(activity.getString(R.string.toast_pinned_contacts_cleared), ShadowToast.getTextOfLatestToast());
    }
}
