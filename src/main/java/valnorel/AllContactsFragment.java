/*
 * Shows the device's contacts in a sectioned list with photos. Tapping a row starts a call, and a
 * long press opens a number interaction. The list reloads when the contacts provider reports a
 * change to the content observer, which is registered from onCreate to onDestroy, or when the
 * broadcast receiver fires, which is registered from onStart to onStop. Loading needs
 * READ_CONTACTS: startLoading either loads or turns the empty view into a permission prompt.
 * onActionClicked then requests access or opens the add-contact screen. Each bound row carries its
 * contact URI as a view tag, which the click handlers read back.
 */
package valnorel;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.voxsun.www.R;
import com.valnorel.android.contacts.account.ContactListFilter;
import com.valnorel.android.phone.ValnorelApp;
import com.valnorel.android.ui.PhoneNumberInteraction;
import com.valnorel.android.util.EmptyContentView;

public class AllContactsFragment extends BaseFragment implements EmptyContentView.OnActionClickListener {
    /**
     * Watches the contacts provider for the fragment's whole created lifetime and posts a reload
     * to the UI thread on any change.
     */
    private final ContentObserver contentObserver;
    private final Handler handler;
    /**
     * Reloads the list on receipt; it is registered only while the fragment is started, with
     * READ_CONTACTS passed to the registration helper.
     */
    private BroadcastReceiver contactsReceiver;
    /**
     * Serves both as the list's empty view and as the permission prompt; startLoading sets its
     * text and action label.
     */
    private EmptyContentView emptyView;

    /**
     * The result is cast to Cursor, so the loader must deliver a Cursor or null.
     */
    @Override
    public void onLoadFinished(final Loader loader, final Object data) {
        this.onCursorLoaded(loader, (Cursor)data);
    }

    public AllContactsFragment() {
        super();
        // Must be assigned before the observer is built, because the ContactsObserver constructor
        // reads this field.
        this.handler = new Handler();
        this.contentObserver = new ContactsObserver();
        this.contactsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                AllContactsFragment.this.reloadContacts();
            }
        };
        // createAdapter later copies the section-header flag set here into the adapter it builds.
        this.setQuickContactEnabled(false);
        this.setAdjustSelectionBoundsEnabled(true);
        this.setPhotoLoaderEnabled(true);
        this.setSectionHeaderDisplayEnabled(true);
        this.setVisibleScrollbarEnabled(true);
    }

    @Override
    public void onActionClicked() {
        final Activity activity = this.getActivity();
        if ( activity != null ) {
            // Permission is checked at click time, so the same button asks for access or adds a
            // contact depending on the current state, matching the label startLoading chose.
            if (!PermissionUtils.hasPermission(activity, "android.permission.READ_CONTACTS")) {
                // Runtime permission requests exist only from API 23; below that, a click without
                // the permission does nothing.
                if ( Build.VERSION.SDK_INT >= 23 ) {
                    // Request code 1 is the value onRequestPermissionsResult matches.
                    this.requestPermissions(new String[]{"android.permission.READ_CONTACTS"}, 1);
                }
            } else {
                ActivityLookup.launch(activity, ConfigHolder.createAddContactIntent(), R.string.add_contact_not_available);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked because a single permission is requested; a denial or
        // an empty result array, as on a cancelled request, leaves the list unchanged.
        if ( requestCode == 1 && grantResults.length >= 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            this.reloadContacts();
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.emptyView = (EmptyContentView)view.findViewById(R.id.empty_list_view);
        this.emptyView.setImage(R.drawable.empty_contacts);
        this.emptyView.setDescription(R.string.all_contacts_empty);
        this.emptyView.setActionClickedListener(this);
        // The list shows this view by itself whenever the adapter is empty; it starts hidden and
        // is made visible by onCursorLoaded or startLoading.
        this.getListView().setEmptyView(this.emptyView);
        this.emptyView.setVisibility(View.GONE);
        ViewUtils.applyListPadding(this.getListView(), this.getResources());
    }

    @Override
    public void onStop() {
        // Pairs with the registration in onStart, so broadcasts reload the list only while the
        // fragment is started.
        PermissionUtils.unregisterReceiver(this.getActivity(), this.contactsReceiver);
        super.onStop();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // notifyForDescendants is true, so a change to any URI under Contacts.CONTENT_URI also
        // triggers a reload; onDestroy unregisters it.
        this.getActivity().getContentResolver()
                .registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, this.contentObserver);
    }

    @Override
    public void onStart() {
        super.onStart();
        PermissionUtils.registerReceiver(this.getActivity(), this.contactsReceiver, "android.permission.READ_CONTACTS");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.getActivity().getContentResolver().unregisterContentObserver(this.contentObserver);
    }

    @Override
    public void onCursorLoaded(final Loader loader, final Cursor cursor) {
        // The loaded cursor is copied, so the adapter only ever holds the copy; the loader closes its own cursor.
        final Cursor withoutSelf = CursorUtils.copyCursor(cursor);
        super.onCursorLoaded(loader, withoutSelf);
        // A null or empty result makes the empty view visible, showing whichever description and
        // action startLoading last set.
        if (withoutSelf == null || withoutSelf.getCount() == 0) {
            this.emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // The tag is the contact URI stored by the adapter's bindView; rows without one are
        // ignored. The host activity must be an ActiveTrackingActivity for the cast.
        final Uri tag = (Uri)view.getTag();
        if (tag != null) {
            PhoneNumberInteraction.startCall((ActiveTrackingActivity)this.getActivity(), tag);
        }
    }

    @Override
    public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // Returns true only when a URI was found, which consumes the long press; otherwise the
        // list handles it normally.
        final boolean hadUri;
        final Uri tag = (Uri)view.getTag();
        if (tag != null) {
            PhoneNumberInteraction.startInteraction((ActiveTrackingActivity)this.getActivity(), tag, false);
            hadUri = true;
        } else {
            hadUri = false;
        }
        return hadUri;
    }

    @Override
    protected View createView(final LayoutInflater inflater, final ViewGroup container) {
        // Inflated with no parent, so no layout parameters from the container are applied.
        return inflater.inflate(R.layout.all_contacts_fragment, null);
    }

    @Override
    protected ContactListAdapterBase createAdapter() {
        // bindView is overridden to store each row's contact URI as the view tag, which
        // onItemClick and onItemLongClick read back.
        final ContactListAdapter adapter = new ContactListAdapter(this.getActivity()) {
            @Override
            protected void bindView(final View view, final int partition, final Cursor cursor, final int position) {
                super.bindView(view, partition, cursor, position);
                view.setTag(this.getContactUri(partition, cursor));
            }
        };
        adapter.setDisplayPhotos(true);
        // The filter is read from the app's stored preferences each time an adapter is created.
        adapter.setFilter(ContactListFilter.fromPreferences(ValnorelApp.getInstance().getPrefs()));
        adapter.setSectionHeaderDisplayEnabled(this.isSectionHeaderDisplayEnabled());
        return adapter;
    }

    @Override
    protected void onItemSelected(final int selectionStart, final long selectionEnd) {
    }

    @Override
    protected void startLoading() {
        // Without the permission no load starts; the empty view becomes a prompt whose action
        // requests access.
        if (!PermissionUtils.hasPermission(this.getActivity(), "android.permission.READ_CONTACTS")) {
            this.emptyView.setDescription(R.string.permission_no_contacts);
            this.emptyView.setActionLabel(R.string.permission_single_turn_on);
            this.emptyView.setVisibility(View.VISIBLE);
        } else {
            // The texts are reset after a grant, so an empty result shows the add-contact prompt
            // instead of the permission prompt.
            super.startLoading();
            this.emptyView.setDescription(R.string.all_contacts_empty);
            this.emptyView.setActionLabel(R.string.all_contacts_empty_add_contact_action);
        }
    }

    class ContactsObserver extends ContentObserver {
        public ContactsObserver() {
            super(AllContactsFragment.this.handler);
        }

        @Override
        public void onChange(final boolean selfChange) {
            // reloadContacts always runs on the activity's UI thread, whichever thread delivers
            // the change.
            AllContactsFragment.this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AllContactsFragment.this.reloadContacts();
                }
            });
        }
    }
}
