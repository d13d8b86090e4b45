package valnorel;

import android.Manifest;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.voxsun.www.R;
import com.valnorel.android.util.EmptyContentView;

import java.util.ArrayList;
import java.util.List;

/**
 * Search shown while the dialpad is open: contacts whose number contains the typed digits, or
 * whose name, typed on the dialpad keys, starts a word with them (for example 5646 finds "John",
 * 564676 "John Smith" and 76 "Smith"). Name matches come first. Without the contacts permission
 * the list asks for it; with no match it offers to add the typed number to the contacts.
 */
public class SmartDialSearchFragment extends SearchFragment implements EmptyContentView.OnActionClickListener {

    private static final int PERMISSION_REQUEST_CODE = 1;

    private String addToContactNumber;

    /**
     * The number the empty view offers to add to the contacts.
     */
    public void setAddToContactNumber(String number) {
        addToContactNumber = number;
    }

    /**
     * True while the list asks for the contacts permission instead of showing results.
     */
    public boolean isShowingPermissionRequest() {
        return getActivity() != null
                && !PermissionUtils.hasPermission(getActivity(), Manifest.permission.READ_CONTACTS);
    }

    @Override
    protected void setupEmptyView(EmptyContentView emptyView) {
        emptyView.setImage(R.drawable.empty_contacts);
        emptyView.setActionClickedListener(this);
        updateEmptyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateEmptyView();
    }

    private void updateEmptyView() {
        final EmptyContentView emptyView = getEmptyView();
        if (emptyView == null) {
            return;
        }
        if (isShowingPermissionRequest()) {
            emptyView.setDescription(R.string.permission_no_search);
            emptyView.setActionLabel(R.string.permission_single_turn_on);
        } else {
            emptyView.setDescription(R.string.search_no_results);
            emptyView.setActionLabel(R.string.search_add_to_contacts);
        }
    }

    @Override
    public void onActionClicked() {
        if (isShowingPermissionRequest()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, PERMISSION_REQUEST_CODE);
            }
        } else if (!TextUtils.isEmpty(addToContactNumber)) {
            final Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, addToContactNumber);
            ActivityLookup.startActivity(getActivity(), intent, R.string.add_contact_not_available);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            ContactsCacheUpdater.create(getActivity(), AccountDatabase.getInstance().getDatabase()).update();
            updateEmptyView();
            reloadContacts();
            // The contacts list reloads on this too.
            PermissionUtils.sendLocalBroadcast(getActivity(), Manifest.permission.READ_CONTACTS);
        }
    }

    @Override
    protected Loader<Cursor> createLoader() {
        return new SmartDialLoader(getActivity(), getQueryString());
    }

    /**
     * Matches the typed digits against the cached contact numbers off the main thread.
     */
    static class SmartDialLoader extends AsyncTaskLoader<Cursor> {

        private final String query;
        private Cursor result;

        SmartDialLoader(Context context, String query) {
            super(context);
            this.query = NumberNormalizer.normalizeNumber(query, NumberNormalizer.SMART_DIAL_MAP);
        }

        @Override
        protected void onStartLoading() {
            if (result != null) {
                deliverResult(result);
            }
            if (takeContentChanged() || result == null) {
                forceLoad();
            }
        }

        @Override
        protected void onStopLoading() {
            cancelLoad();
        }

        @Override
        protected void onReset() {
            onStopLoading();
            result = null;
        }

        @Override
        public void deliverResult(Cursor cursor) {
            result = cursor;
            if (isStarted()) {
                super.deliverResult(cursor);
            }
        }

        @Override
        public Cursor loadInBackground() {
            final MatrixCursor matches = new MatrixCursor(PhoneNumberListAdapter.PROJECTION);
            if (TextUtils.isEmpty(query)) {
                return matches;
            }
            final List<Object[]> nameMatches = new ArrayList<>();
            final List<Object[]> numberMatches = new ArrayList<>();
            final Cursor cached = ContactsCacheUpdater.query(AccountDatabase.getInstance().getDatabase());
            try {
                while (cached.moveToNext()) {
                    final String name = cached.getString(3);
                    final String number = cached.getString(4);
                    // Columns as in PhoneNumberListAdapter.PROJECTION: data id, name, number,
                    // photo, lookup key, contact id.
                    final Object[] row = {cached.getLong(0), name, number, cached.getString(5),
                            cached.getString(2), cached.getLong(1)};
                    if (nameMatches(name)) {
                        nameMatches.add(row);
                    } else if (NumberNormalizer.normalizeNumber(number, NumberNormalizer.SMART_DIAL_MAP).contains(query)) {
                        numberMatches.add(row);
                    }
                }
            } finally {
                cached.close();
            }
            for (Object[] row : nameMatches) {
                matches.addRow(row);
            }
            for (Object[] row : numberMatches) {
                matches.addRow(row);
            }
            return matches;
        }

        /**
         * True when the name typed on the dialpad from the start of one of its words onwards
         * begins with the query.
         */
        private boolean nameMatches(String name) {
            if (TextUtils.isEmpty(name)) {
                return false;
            }
            final String[] words = name.trim().split("[^\\p{L}\\p{Nd}]+");
            final StringBuilder rest = new StringBuilder();
            for (int start = words.length - 1; start >= 0; start--) {
                rest.insert(0, NumberNormalizer.toDialpadDigits(words[start], NumberNormalizer.SMART_DIAL_MAP));
                if (rest.toString().startsWith(query)) {
                    return true;
                }
            }
            return false;
        }
    }
}
