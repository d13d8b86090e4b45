package valnorel;

import android.app.Fragment;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.voxsun.www.R;
import com.valnorel.android.msg.ui.ComposeMessageActivity;

import java.util.Collection;
import java.util.Collections;

/**
 * Tab of the SIP text conversations: one row per thread, newest first; a row opens its thread, a
 * long press offers to delete it, the options menu to delete them all, and the action button
 * starts a new message.
 */
public class ConversationsTab extends BaseTab {

    public ConversationsTab(Context context) {
        super(context);
    }

    @Override
    public int getIconResource() {
        return R.drawable.ic_tab_conversation;
    }

    @Override
    public Fragment createFragment() {
        return new ConversationListFragment();
    }

    @Override
    public void bindButton(Context context, ImageButton button) {
        button.setImageDrawable(getAddIcon(context));
    }

    @Override
    public boolean handleTap() {
        tabContext.startActivity(new Intent(tabContext, ComposeMessageActivity.class));
        return true;
    }

    /**
     * The thread list, loaded from the provider's threads and updated when they change.
     */
    public static class ConversationListFragment extends ListFragment
            implements LoaderManager.LoaderCallbacks<Cursor> {

        private static final String[] PROJECTION = {"_id", "recipient", "snippet", "date"};

        private ThreadAdapter adapter;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.conversation_list_fragment, container, false);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // The pager shows the menu only while this tab is the current one.
            setHasOptionsMenu(true);
            adapter = new ThreadAdapter(getActivity());
            setListAdapter(adapter);
            getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long threadId) {
                    confirmDelete(Collections.singletonList(threadId),
                            ((TextView) view.findViewById(R.id.conversation_item_from_id)).getText());
                    return true;
                }
            });
            getLoaderManager().initLoader(0, null, this);
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            inflater.inflate(R.menu.conversation_list_options, menu);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            if (item.getItemId() == R.id.delete_all_threads) {
                confirmDelete(null, item.getTitle());
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        /**
         * Asks before deleting the threads (all of them for null) with their messages; the list
         * follows the provider.
         */
        private void confirmDelete(Collection<Long> threadIds, CharSequence title) {
            DeleteThreadsDialog dialog = new DeleteThreadsDialog(threadIds, null);
            dialog.builder().setTitle(title.toString())
                    .setPositiveButton(getString(R.string.discard))
                    .setNegativeButton(getString(android.R.string.cancel));
            dialog.show(getFragmentManager());
        }

        @Override
        public void onListItemClick(ListView list, View view, int position, long threadId) {
            startActivity(ComposeMessageActivity.createThreadIntent(getActivity(), threadId));
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // A thread without messages or draft (such as each recipient's own thread, which keeps
            // the engine contact of a message to several) has no snippet and is not listed.
            return new CursorLoader(getActivity(), Conversation.CONTENT_URI, PROJECTION, "snippet IS NOT NULL",
                    null, "date DESC");
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            adapter.swapCursor(cursor);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            adapter.swapCursor(null);
        }
    }

    /**
     * Binds a thread row: the other party, the last message and its time.
     */
    static class ThreadAdapter extends CursorAdapter {

        ThreadAdapter(Context context) {
            super(context, null, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.conversation_list_item, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ((TextView) view.findViewById(R.id.conversation_item_from_id)).setText(cursor.getString(1));
            ((TextView) view.findViewById(R.id.conversation_item_subject_id)).setText(cursor.getString(2));
            final long date = cursor.getLong(3);
            ((TextView) view.findViewById(R.id.conversation_item_date_id)).setText(date > 0
                    ? DateUtils.getRelativeTimeSpanString(date, System.currentTimeMillis(),
                    DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE)
                    : "");
        }
    }
}
