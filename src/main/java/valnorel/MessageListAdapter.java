/*
 * Binds rows of a message cursor to list item views, picking a received or sent layout from each
 * row's type column and tinting the bubble to match. Rows are turned into ConversationMessageItem
 * objects through an LRU cache keyed by message id. The cache is emptied whenever the data set
 * changes or clearCache is called. Column positions come either from the fixed PROJECTION order or
 * are looked up by name in the cursor once, at construction. Change notifications are passed on to
 * an optional AdapterListener, and a list recycler hook unbinds item views as they scroll off
 * screen.
 */
package valnorel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.voxsun.www.R;
import com.valnorel.android.msg.ui.MessageListItem;
import com.valnorel.android.phone.ValnorelApp;

import java.util.regex.Pattern;

public class MessageListAdapter extends android.widget.CursorAdapter
{
    /**
     * DBG turns on the content-change log and verbose the data-set-change log; both are fixed
     * once, when the class loads.
     */
    private static final boolean DBG = ValnorelApp.getDebugLevel() >= 1;
    private static final boolean verbose = ValnorelApp.getDebugLevel() >= 2;

    /**
     * Column order that the default ColumnIndices assumes, so a cursor built with this projection
     * can be used with useDefaultColumnsMap true; MessageUtils.buildMessageDetails reads the same
     * fixed positions.
     */
    public static final String[] PROJECTION = new String[]
    {
        "_id",
        "address",
        "message",
        "date",
        "date_sent",
        "read",
        "type",
        "status",
        "error_code"
    };

    private Context mContext;
    private Pattern linkPattern;
    protected LayoutInflater inflater;
    private AdapterListener listener;

    /**
     * Holds at most 50 built items keyed by message id, so a row that is scrolled back into view
     * reuses its item instead of rebuilding it from the cursor.
     */
    private final MessageCache messageCache;

    private boolean showDetails;
    /**
     * Passed to every item view on bind; it stays null until setMsgListItemHandler is called.
     */
    private Handler itemHandler;
    private final ColumnIndices columnIndices;

    /**
     * Alpha 0x99 (153 of 255), applied only to received bubbles in applyBackground.
     */
    private int backgroundAlpha = 0x99;

    public void setListener(AdapterListener listener)
    {
        this.listener = listener;
    }

    public void setMsgListItemHandler(Handler handler)
    {
        this.itemHandler = handler;
    }

    public void setShowDetails(boolean showDetails)
    {
        this.showDetails = showDetails;
    }

    public MessageListAdapter(Context context, Cursor c, ListView listView, boolean useDefaultColumnsMap, Pattern linkPattern)
    {
        // Flag 2 is CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER, so changes to the cursor's data
        // reach onContentChanged.
        super(context, c, 2);
        mContext      = context;
        this.linkPattern   = linkPattern;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        messageCache = new MessageCache(50);
        // With useDefaultColumnsMap false, the indices are resolved by name from c, so c must be
        // non-null here.
        if (useDefaultColumnsMap)
        {
            columnIndices = new ColumnIndices();
        }
        else
        {
            columnIndices = new ColumnIndices(c);
        }

        // When a row leaves the screen, its item view is unbound before it is reused, so it does
        // not keep the old message.
        listView.setRecyclerListener(new AbsListView.RecyclerListener()
        {
            @Override
            public void onMovedToScrapHeap(View view)
            {
                if (view instanceof MessageListItem)
                {
                    MessageListItem mli = (MessageListItem) view;
                    mli.unbind();
                }
            }
        });
    }

    /**
     * Forces the next bind of every row to rebuild its item from the cursor.
     */
    public void clearCache()
    {
        messageCache.evictAll();
    }

    static class MessageCache extends LruCache<Long, ConversationMessageItem>
    {
        public MessageCache(int maxSize)
        {
            super(maxSize);
        }
    }

    public static class ColumnIndices
    {
        public int idColumn;
        public int addressColumn;
        public int messageColumn;
        public int dateColumn;
        public int dateSentColumn;
        public int readColumn;
        public int typeColumn;
        public int statusColumn;
        public int errorCodeColumn;

        public ColumnIndices()
        {
            idColumn           = 0;
            addressColumn      = 1;
            messageColumn      = 2;
            dateColumn         = 3;
            dateSentColumn     = 4;
            readColumn         = 5;
            typeColumn         = 6;
            statusColumn       = 7;
            errorCodeColumn    = 8;
        }

        /**
         * Each column is looked up on its own. A missing column is logged and its field keeps the
         * int default 0, so reads through that field go to column 0.
         */
        public ColumnIndices(Cursor cursor)
        {
            try
            {
                idColumn = cursor.getColumnIndexOrThrow("_id");
            }
            catch (IllegalArgumentException e)
            {
                Log2.debug("MessageListAdapter", "colsMap " + e);
            }
            try
            {
                addressColumn = cursor.getColumnIndexOrThrow("address");
            }
            catch (IllegalArgumentException e)
            {
                Log2.debug("MessageListAdapter", "colsMap " + e);
            }
            try
            {
                messageColumn = cursor.getColumnIndexOrThrow("message");
            }
            catch (IllegalArgumentException e)
            {
                Log2.debug("MessageListAdapter", "colsMap " + e);
            }
            try
            {
                dateColumn = cursor.getColumnIndexOrThrow("date");
            }
            catch (IllegalArgumentException e)
            {
                Log2.debug("MessageListAdapter", "colsMap " + e);
            }
            try
            {
                dateSentColumn = cursor.getColumnIndexOrThrow("date_sent");
            }
            catch (IllegalArgumentException e)
            {
                Log2.debug("MessageListAdapter", "colsMap " + e);
            }
            try
            {
                readColumn = cursor.getColumnIndexOrThrow("read");
            }
            catch (IllegalArgumentException e)
            {
                Log2.debug("MessageListAdapter", "colsMap " + e);
            }
            try
            {
                typeColumn = cursor.getColumnIndexOrThrow("type");
            }
            catch (IllegalArgumentException e)
            {
                Log2.debug("MessageListAdapter", "colsMap " + e);
            }
            try
            {
                statusColumn = cursor.getColumnIndexOrThrow("status");
            }
            catch (IllegalArgumentException e)
            {
                Log2.debug("MessageListAdapter", "colsMap " + e);
            }
            try
            {
                errorCodeColumn = cursor.getColumnIndexOrThrow("error_code");
            }
            catch (IllegalArgumentException e)
            {
                Log2.debug("MessageListAdapter", "colsMap " + e);
            }
        }
    }

    /**
     * onContentChanged2 fires when the observed cursor content changes; onDataSetChanged fires
     * after the cache has been cleared on a data-set change.
     */
    public interface AdapterListener
    {
        void onContentChanged2(MessageListAdapter adapter);
        void onDataSetChanged(MessageListAdapter adapter);
    }

    @Override
    public void notifyDataSetChanged()
    {
        super.notifyDataSetChanged();

        if (verbose)
            Log2.debug("MessageListAdapter", "MessageListAdapter.notifyDataSetChanged().");

        // Cached items may no longer match their rows after a data-set change, so all of them are
        // dropped.
        messageCache.evictAll();
        if (null != listener)
        {
            listener.onDataSetChanged(this);
        }
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        return true;
    }

    @Override
    public int getItemViewType(int position)
    {
        // getItem moves the adapter's cursor to position and returns it, so the direction is read
        // from that row.
        Cursor cursor = (Cursor) getItem(position);

        return getMessageDirection(cursor);
    }

    @Override
    public int getViewTypeCount()
    {
        // Two view types, 0 for received and 1 for sent, as returned by getMessageDirection;
        // ListView recycles views only within a type, so a received layout is never rebound as a
        // sent one.
        return 2;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        // Example: a type of 0 or 1 gives direction 0 and the received layout; a type of 2 gives
        // direction 1 and the sent layout.
        int itemDirection = getMessageDirection(cursor);
        int itemLayout = (itemDirection == 0)
            ? R.layout.message_list_item_recv
            : R.layout.message_list_item_send;

        View view = inflater.inflate(itemLayout, parent, false);

        final View innerView = view;
        View messageBlock = view.findViewById(R.id.message_block);
        // The click is forwarded to the inflated root view, which the cast expects to be a
        // MessageListItem.
        messageBlock.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View clicked) {
                ((MessageListItem)innerView).onMessageClick();
            }
        });

        messageBlock.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // Returning false leaves the long click unconsumed.
                return false;
            }
        });

        // The bubble is tinted once, at inflation; since views are recycled only within their
        // type, the tint stays correct on rebind.
        applyBackground(messageBlock, context, itemDirection);

        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        if (view instanceof MessageListItem)
        {
            // The id read from idColumn is the cache key; on a miss, getMessage builds the item
            // from the row the cursor is on now.
            ConversationMessageItem conversationMessageItem = getMessage(cursor.getLong(columnIndices.idColumn), cursor);
            // The item is null when the cache misses and the cursor is closed or off its rows; the
            // view then keeps whatever it showed before.
            if (conversationMessageItem != null)
            {
                MessageListItem mli = (MessageListItem) view;
                int position = cursor.getPosition();
                mli.bind(conversationMessageItem, showDetails, position);
                mli.setMsgListItemHandler(itemHandler);
            }
        }
    }

    @Override
    protected void onContentChanged()
    {
        if (DBG)
            Log2.debug("MessageListAdapter", " - onContentChanged");

        // This does not call super, so the adapter never requeries by itself; the listener is told
        // only while the cursor is open, and is left to decide what to do.
        Cursor cursor = getCursor(); // cursor could be null
        if (cursor != null && !cursor.isClosed())
        {
            if (listener != null)
            {
                listener.onContentChanged2(this);
            }
        }
    }

    /**
     * Looks in the cache first. On a miss, it builds a new item from the cursor's current row and
     * stores it under the item's own msgId. Passing a null cursor makes this a cache-only lookup.
     */
    public ConversationMessageItem getMessage(long msgId, Cursor cursor)
    {
        ConversationMessageItem conversationMessageItem = messageCache.get(msgId);

        if (conversationMessageItem == null && cursor != null && isCursorValid(cursor))
        {
            conversationMessageItem = new ConversationMessageItem(mContext, cursor, columnIndices, linkPattern);
            messageCache.put(conversationMessageItem.msgId, conversationMessageItem);
        }
        return conversationMessageItem;
    }

    /**
     * Scans the adapter's own cursor from the first row, comparing _id values. On a match, the
     * same cursor is returned, left on that row; otherwise the result is null. Either way, the
     * cursor's position has moved.
     */
    public Cursor findCursorForMessage(ConversationMessageItem conversationMessageItem)
    {
        Cursor cursor = getCursor();
        Cursor resultCursor = null;

        if (cursor != null && !cursor.isClosed() && cursor.moveToFirst())
        {
            do {
                long cursorMsgId = cursor.getLong(cursor.getColumnIndex("_id"));
                if (cursorMsgId == conversationMessageItem.msgId) {
                    resultCursor = cursor;
                    break;
                }
            } while (cursor.moveToNext());
        }

        return resultCursor;
    }

    /**
     * A cursor before the first row or after the last has no current row to read.
     */
    private boolean isCursorValid(Cursor cursor)
    {
        // Check whether the cursor is valid or not.
        if (cursor == null || cursor.isClosed() || cursor.isBeforeFirst() || cursor.isAfterLast())
        {
            return false;
        }

        return true;
    }

    private int getMessageDirection(Cursor cursor)
    {
        int msgType = cursor.getInt(columnIndices.typeColumn);
        // 0 selects the received layout, 1 the sent layout; see also getItemViewType()
        return (msgType == 1 || msgType == 0)
            ? 0
            : 1;
    }

    /**
     * Tints the bubble's drawable with a theme color in MULTIPLY mode, and fades it only for
     * received messages.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    private void applyBackground(View view, Context context, int direction)
    {
        Drawable background = view.getBackground();
        int backgroundColor = (direction == 0)
            ? R.color.message_recv_background_color
            : R.color.message_send_background_color;
        background.setColorFilter(ThemeColorResolver.getInstance().getColor(backgroundColor), PorterDuff.Mode.MULTIPLY);
        if (direction == 0)
        {
	        background.setAlpha(backgroundAlpha);
        }
        // setBackground exists only from Jelly Bean on; older platforms use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            view.setBackground(background);
        }
        else
        {
            view.setBackgroundDrawable(background);
        }
    }

}
