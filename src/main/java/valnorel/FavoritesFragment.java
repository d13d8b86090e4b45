/*
 * Shows starred contacts, then the most-called other contacts, in a grid, and lets a tile be
 * dragged off. Loading runs in a thread-pool AsyncTask and hands the list to the adapter on the
 * main thread; it runs on every resume and whenever the contacts provider reports a change while
 * the fragment is started. A long press starts a platform drag and tells a DragDropController that
 * the fragment shares with its activity; the grid's drag events drive hover and finish. A drop on
 * the remove area unstars the contact and deletes its call record in the background, then reloads.
 */
package valnorel;

import android.app.Activity;
import android.app.Fragment;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.voxsun.www.R;
import com.valnorel.android.contacts.PhoneFavoriteSquareTileView;
import com.valnorel.android.ui.PhoneNumberInteraction;
import com.valnorel.android.util.EmptyContentView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The favourites tab: a grid of the starred contacts, then the contacts called most often from
 * the app. A tap calls the contact; a long press starts dragging the tile, and dropping it on the
 * remove area takes it off the tab (unstars it and forgets its calls).
 */
public class FavoritesFragment extends Fragment implements OnDragDropListener, EmptyContentView.OnActionClickListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnDragListener {

    /**
     * The screen the tab is shown on.
     */
    public interface Listener {
        /**
         * Lets the screen connect its remove area to the drags of this grid.
         */
        void setDragDropController(DragDropController controller);

        /**
         * Switches to the all-contacts tab, where favourites can be picked.
         */
        void showAllContactsTab();
    }

    /**
     * At most this many frequently called contacts are shown.
     */
    private static final int MAX_FREQUENT = 12;

    /**
     * readContacts reads these columns by position (id 0, name 1, lookup key 2, photo 3), so this
     * order must stay in step with it.
     */
    private static final String[] PROJECTION = {
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.DISPLAY_NAME_PRIMARY,
            ContactsContract.Contacts.LOOKUP_KEY,
            ContactsContract.Contacts.PHOTO_URI,
            ContactsContract.Contacts.STARRED
    };

    /**
     * One controller per fragment; this fragment listens to it, and so does the activity when it
     * implements the listener interface, and the activity is handed it to connect its remove area.
     */
    private final DragDropController dragDropController = new DragDropController();
    private final TileAdapter adapter = new TileAdapter();
    /**
     * new Handler() binds to the looper of the thread that creates the fragment, so onChange and
     * the reload it starts run there; the observer is registered only between onStart and onStop.
     */
    private final ContentObserver contactsObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            reload();
        }
    };
    private GridView grid;
    private EmptyContentView emptyView;
    /**
     * Set by onDragStarted and cleared by onDragFinished; onDroppedOnRemove reads it in between to
     * know which contact to remove.
     */
    private PhoneFavoriteSquareTileView draggedTile;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.favorites_fragment, container, false);
        grid = (GridView) view.findViewById(R.id.contact_tile_grid);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(this);
        grid.setOnItemLongClickListener(this);
        grid.setOnDragListener(this);
        emptyView = (EmptyContentView) view.findViewById(R.id.empty_list_view);
        emptyView.setImage(R.drawable.empty_speed_dial);
        emptyView.setDescription(R.string.speed_dial_empty);
        emptyView.setActionLabel(R.string.speed_dial_empty_add_favorite_action);
        emptyView.setActionClickedListener(this);
        // The grid shows this view whenever the adapter is empty, and its action button leads to
        // the all-contacts tab through onActionClicked.
        grid.setEmptyView(emptyView);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Activity activity = getActivity();
        // addOnDragDropListener ignores a listener already added, so running this again does not
        // double the callbacks.
        dragDropController.addOnDragDropListener(this);
        if (activity instanceof OnDragDropListener) {
            dragDropController.addOnDragDropListener((OnDragDropListener) activity);
        }
        if (activity instanceof Listener) {
            ((Listener) activity).setDragDropController(dragDropController);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // If registration throws a SecurityException, the grid refreshes only on resume.
        try {
            getActivity().getContentResolver().registerContentObserver(
                    ContactsContract.Contacts.CONTENT_URI, true, contactsObserver);
        } catch (SecurityException e) {
            // Without the contacts permission there is nothing to watch.
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume also catches changes made while stopped, when no observer was
        // registered.
        reload();
    }

    @Override
    public void onStop() {
        getActivity().getContentResolver().unregisterContentObserver(contactsObserver);
        super.onStop();
    }

    @Override
    public void onActionClicked() {
        final Activity activity = getActivity();
        if (activity instanceof Listener) {
            ((Listener) activity).showAllContactsTab();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final ContactEntry entry = adapter.getItem(position);
        PhoneNumberInteraction.startCall(getActivity(), entry.contactUri);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        final PhoneFavoriteSquareTileView tile = (PhoneFavoriteSquareTileView) view;
        // The clip carries nothing; the tile itself is passed as the drag's local state.
        final ClipData data = ClipData.newPlainText("", "");
        final View.DragShadowBuilder shadow = new View.DragShadowBuilder(tile);
        // startDragAndDrop exists from API 24; older releases use startDrag with the same
        // arguments.
        final boolean started = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? tile.startDragAndDrop(data, shadow, tile, 0)
                : tile.startDrag(data, shadow, tile, 0);
        if (started) {
            // The start point is the tile's centre in the grid's coordinates, e.g. left 200 and
            // width 180 give x = 290.
            dragDropController.handleDragStarted(tile.getLeft() + tile.getWidth() / 2,
                    tile.getTop() + tile.getHeight() / 2, tile);
        }
        return started;
    }

    @Override
    public boolean onDrag(View view, DragEvent event) {
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                // Answering true to the start event is what makes the platform send this grid the
                // later events of the drag.
                return true;
            case DragEvent.ACTION_DRAG_LOCATION:
                dragDropController.handleDragHovered((int) event.getX(), (int) event.getY());
                return true;
            case DragEvent.ACTION_DROP:
                // A drop inside the grid is never a removal, so the tile just returns to full
                // opacity.
                dragDropController.handleDragFinished((int) event.getX(), (int) event.getY(), false);
                return true;
            // The end event also follows a drop on the grid; by then the controller is no longer
            // dragging, so the drag is not finished twice.
            case DragEvent.ACTION_DRAG_ENDED:
                // Let go outside the grid and the remove area.
                if (dragDropController.isDragging()) {
                    dragDropController.handleDragFinished((int) event.getX(), (int) event.getY(), false);
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    public void onDragStarted(int x, int y, PhoneFavoriteSquareTileView view) {
        draggedTile = view;
        // Half opacity marks the tile while it is dragged; onDragFinished restores it.
        view.setAlpha(0.5f);
    }

    @Override
    public void onDragHovered(int x, int y, PhoneFavoriteSquareTileView view) {
    }

    @Override
    public void onDragFinished(int x, int y) {
        if (draggedTile != null) {
            draggedTile.setAlpha(1f);
            draggedTile = null;
        }
    }

    @Override
    public void onDroppedOnRemove() {
        // The controller calls onDroppedOnRemove before onDragFinished, so draggedTile is still
        // set here.
        if (draggedTile != null && draggedTile.getContactEntry() != null) {
            removeFavorite(draggedTile.getContactEntry());
        }
    }

    /**
     * Unstars the contact (when the contacts may be changed) and forgets its calls, then shows
     * the grid without it.
     */
    private void removeFavorite(final ContactEntry entry) {
        // The resolver is taken on the main thread while the activity is attached; the background
        // work touches no fragment state.
        final ContentResolver resolver = getActivity().getContentResolver();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                final ContentValues values = new ContentValues();
                values.put(ContactsContract.Contacts.STARRED, 0);
                try {
                    // Without write permission the update throws; the error is logged and the call
                    // record is deleted anyway.
                    resolver.update(ContactsContract.Contacts.CONTENT_URI, values,
                            ContactsContract.Contacts._ID + " = ?", new String[]{String.valueOf(entry.id)});
                } catch (SecurityException e) {
                    Log2.log("FavoritesFragment", "Cannot unstar contact " + entry.id + ": " + e);
                }
                new ContactCallRecord(entry.id).delete();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Runs on the main thread; reload itself does nothing once the fragment has no
                // activity.
                reload();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void reload() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // The application context keeps the background task from holding the activity.
        final Context context = activity.getApplicationContext();
        new AsyncTask<Void, Void, List<ContactEntry>>() {
            @Override
            protected List<ContactEntry> doInBackground(Void... params) {
                return loadFavorites(context.getContentResolver());
            }

            @Override
            protected void onPostExecute(List<ContactEntry> entries) {
                // A result that arrives after the fragment is detached is dropped.
                if (isAdded()) {
                    adapter.setEntries(entries);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The starred contacts by name, then up to MAX_FREQUENT other contacts by how often the app
     * called them.
     */
    private static List<ContactEntry> loadFavorites(ContentResolver resolver) {
        final List<ContactEntry> entries = new ArrayList<>();
        final Set<Long> shown = new HashSet<>();
        try {
            // Starred contacts get sortOrder 0 and their ids go into shown.
            readContacts(resolver, ContactsContract.Contacts.STARRED + " = 1", null, 0, entries, shown);

            // Sorting a copy leaves the list returned by getAll in its own order.
            final List<ContactCallRecord> records = new ArrayList<>(ContactCallRecord.getAll());
            Collections.sort(records, new java.util.Comparator<ContactCallRecord>() {
                @Override
                public int compare(ContactCallRecord a, ContactCallRecord b) {
                    // Highest call count first; Collections.sort is stable, so ties keep the order
                    // of getAll.
                    return Integer.compare(b.getCallCount(), a.getCallCount());
                }
            });
            // rank maps each picked contact id to its place among the picks, 0 for the most
            // called.
            final Map<Long, Integer> rank = new HashMap<>();
            final List<String> ids = new ArrayList<>();
            for (ContactCallRecord record : records) {
                // Stops after 12 picks; starred contacts skipped below do not count towards them.
                if (rank.size() == MAX_FREQUENT) {
                    break;
                }
                if (!shown.contains(record.getContactId())) {
                    rank.put(record.getContactId(), rank.size());
                    ids.add(String.valueOf(record.getContactId()));
                }
            }
            if (!ids.isEmpty()) {
                // One placeholder per id, e.g. three ids give "_id IN (?, ?, ?)", with the ids
                // passed as arguments.
                final StringBuilder selection = new StringBuilder(ContactsContract.Contacts._ID + " IN (");
                for (int i = 0; i < ids.size(); i++) {
                    selection.append(i == 0 ? "?" : ", ?");
                }
                selection.append(")");
                final List<ContactEntry> frequent = new ArrayList<>();
                // A picked id with no contact row left yields no entry and is not shown; the
                // sortOrder 1 passed here is replaced just below.
                readContacts(resolver, selection.toString(), ids.toArray(new String[ids.size()]), 1, frequent, shown);
                // Ranks 0, 1 and 2 become sortOrder 1, 2 and 3, after the starred entries at 0.
                for (ContactEntry entry : frequent) {
                    // Frequent contacts keep their call-count order, behind the starred ones.
                    entry.sortOrder = 1 + rank.get(entry.id);
                }
                entries.addAll(frequent);
            }
        } catch (SecurityException e) {
            // No contacts permission: the tab stays empty.
        }
        // Also reached after a SecurityException, so whatever was read before it is still sorted
        // and returned.
        Collections.sort(entries, new ContactEntry.SortOrderComparator());
        return entries;
    }

    private static void readContacts(ContentResolver resolver, String selection, String[] args, int sortOrder,
                                     List<ContactEntry> into, Set<Long> shown) {
        // A null sort order leaves the provider's default order; a null cursor adds nothing.
        final Cursor cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, PROJECTION, selection, args, null);
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                final ContactEntry entry = new ContactEntry();
                entry.id = cursor.getLong(0);
                // A contact without a display name gets an empty name.
                entry.name = cursor.getString(1) != null ? cursor.getString(1) : "";
                entry.lookupKey = cursor.getString(2);
                final String photo = cursor.getString(3);
                entry.photoUri = photo != null ? Uri.parse(photo) : null;
                // This lookup URI, built from id and lookup key, is what onItemClick passes to the
                // call.
                entry.contactUri = ContactsContract.Contacts.getLookupUri(entry.id, entry.lookupKey);
                entry.sortOrder = sortOrder;
                into.add(entry);
                // Every id read is recorded, so the frequent pick skips contacts already shown as
                // starred.
                shown.add(entry.id);
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Tiles of the grid.
     */
    private static class TileAdapter extends BaseAdapter {

        /**
         * Replaced as a whole by setEntries; the list from loadFavorites is kept as is.
         */
        private List<ContactEntry> entries = new ArrayList<>();

        void setEntries(List<ContactEntry> entries) {
            this.entries = entries;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public ContactEntry getItem(int position) {
            return entries.get(position);
        }

        @Override
        public long getItemId(int position) {
            return entries.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled tile is reused and refilled from its new entry.
            final PhoneFavoriteSquareTileView tile = convertView != null
                    ? (PhoneFavoriteSquareTileView) convertView
                    : (PhoneFavoriteSquareTileView) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.phone_favorite_tile_view, parent, false);
            tile.loadFromContact(entries.get(position));
            return tile;
        }
    }
}
