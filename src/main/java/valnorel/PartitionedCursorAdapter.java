package valnorel;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Cursor adapter that provided several cursors partitioned into
 * groups displayed in the list.
 */
public abstract class PartitionedCursorAdapter extends BaseAdapter {

    /**
     * count is the number of adapter rows, header included, as computed by updateCounts. idColumn
     * is -1 when the cursor has no _id column.
     */
    public static class Partition {
        Cursor cursor;
        int idColumn;
        boolean hasHeader;
        boolean showEmptyHeader;
        int count;

        public Partition(boolean showIfEmpty, boolean hasHeader) {
            this.showEmptyHeader = showIfEmpty;
            this.hasHeader = hasHeader;
        }

        public boolean isEmpty() {
            return count == 0;
        }
    }

    private final Context context;
    private ArrayList<Partition> partitions;
    /**
     * Counts are computed lazily. Every change calls invalidate(), and every reader calls
     * updateCounts() first.
     */
    private boolean countsValid = true;
    private int count = 0;
    /**
     * While notifyEnabled is false, notifyDataSetChanged only records that a notification is
     * pending.
     */
    private boolean notifyPending;
    private boolean notifyEnabled = true;

    /**
     * Constructor that uses a capacity of 2.
     *
     * @param context Context to use for UI creation.
     */
    public PartitionedCursorAdapter(Context context) {
        // The capacity argument is ignored.
        this(context, 2);
    }

    /**
     * Constructor.
     *
     * @param context Context to use for UI creation.
     * @param capacity Capacity hint; not used.
     */
    public PartitionedCursorAdapter(Context context, int capacity) {
        this.context = context;
        this.partitions = new ArrayList<Partition>();
    }

    /**
     * Returns the context to use for interface calls.
     */
    public Context getContext() {
        return context;
    }

    /**
     * Adds a partition to the adapter.
     *
     * @param partition Partition to add.
     */
    public void addPartition(Partition partition) {
        partitions.add(partition);
        invalidate();
        notifyDataSetChanged();
    }

    public void notifyDataSetChanged() {
        if (notifyEnabled) {
            notifyPending = false;
            super.notifyDataSetChanged();
        } else {
            notifyPending = true;
        }
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Header rows are never enabled, so one partition with a header makes this false.
        for (Partition partition : partitions) {
            if (partition.hasHeader) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        updateCounts();
        int start = 0;
        // Positions map to partitions by running totals. For example, with counts 3 (header plus 2
        // rows) and 2, positions 0-2 fall in partition 0 and position 3 is row 0 of partition 1.
        for (int o = 0, N = partitions.size(); o < N; o++) {
            int end = start + partitions.get(o).count;
            if (position >= start && position < end) {
                int pos = position - start;
                // pos here still counts the header row, so with a header it is shifted down by one
                // before reaching isPartitionItemEnabled.
                if (!partitions.get(o).hasHeader || pos != 0) {
                    return isPartitionItemEnabled(o, partitions.get(o).hasHeader ? pos - 1 : pos);
                } else {
                    return false;
                }
            }
            start = end;
        }
        // Positions past the last partition are reported as disabled.
        return false;
    }

    /**
     * May be overridden in subclasses to indicate whether the item in the partition at
     * provided position is enabled.
     *
     * @param partition Partition index.
     * @param position Cursor position in the partition.
     * @return True if item is enabled (default), false otherwise.
     */
    protected boolean isPartitionItemEnabled(int partition, int position) {
        return true;
    }

    @Override
    public int getItemViewType(int position) {
        updateCounts();
        int start = 0;
        for (int o = 0, N = partitions.size(); o < N; o++) {
            int end = start + partitions.get(o).count;
            if (position >= start && position < end) {
                int pos = position - start;
                if (partitions.get(o).hasHeader) {
                    --pos;
                }
                // Header rows get view type -1, which ListView treats as "ignore", so header views
                // are not recycled.
                if (pos == -1) {
                    return -1;
                } else {
                    return getPartitionItemViewType(o, pos);
                }
            }
            start = end;
        }
        // A position past the last partition throws rather than returning a type.
        throw new ArrayIndexOutOfBoundsException(position);
    }

    /**
     * May be overridden in subclasses to indicate the type of the item in the partition at
     * provided position.
     *
     * @param partition Partition index.
     * @param position Cursor position in the partition.
     * @return View type of the item (1 by default).
     */
    protected int getPartitionItemViewType(int partition, int position) {
        return 1;
    }

    @Override
    public int getViewTypeCount() {
        // Subclass view types must fall in 0..getViewTypeCount()-1. The defaults give two types, 0
        // and 1.
        return getExtraViewTypeCount() + 1;
    }

    /**
     * May be overridden in subclasses to indicate how much non-default row types
     * the adapter adds.
     *
     * @return Number of additional views to be constructed (1 by default).
     */
    public int getExtraViewTypeCount() {
        return 1;
    }

    /**
     * Insert a partition at the specified position.
     *
     * @param position Position to insert at.
     * @param partition Partition to insert.
     */
    public void insertPartition(int position, Partition partition) {
        partitions.add(position, partition);
        invalidate();
        notifyDataSetChanged();
    }

    /**
     * Remove a partition at the specified position, closing its cursor.
     *
     * @param position Index of the partition to remove.
     */
    public void removePartition(int position) {
        // The adapter owns partition cursors, so removing a partition closes its cursor.
        Cursor cursor = partitions.get(position).cursor;
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        partitions.remove(position);
        invalidate();
        notifyDataSetChanged();
    }

    public void closeAllCursors() {
        // Partitions stay in place with null cursors, so each one counts as empty (or as a header
        // only, when showEmptyHeader is set).
        for (Partition partition : partitions) {
            if (partition.cursor != null) {
                partition.cursor.close();
                partition.cursor = null;
            }
        }
        invalidate();
        notifyDataSetChanged();
    }

    /**
     * Indicates whether the specified partition has a header.
     *
     * @param partitionIndex The partition index.
     * @param value True, to show the group header, false otherwise.
     */
    public void setHeaderEnabled(int partitionIndex, boolean value) {
        // Only invalidates counts. The list is not notified here.
        partitions.get(partitionIndex).hasHeader = value;
        invalidate();
    }

    /**
     * @param index The partition index.
     * @param value True value indicates that the group header should be shown
     */
    public void setAlwaysShowHeader(int index, boolean value) {
        partitions.get(index).showEmptyHeader = value;
        invalidate();
    }

    /**
     * Returns the partition at a given index.
     *
     * @param index The partition index.
     */
    public Partition getPartition(int index) {
        return partitions.get(index);
    }

    /**
     * Returns the number of partitions.
     */
    public int getPartitionCount() {
        return partitions.size();
    }

    /**
     * Indicates whether the partition has a header.
     *
     * @param index The partition index.
     */
    public boolean hasHeader(int index) {
        return partitions.get(index).hasHeader;
    }

    @Override
    public int getCount() {
        updateCounts();
        return count;
    }

    @Override
    public Object getItem(int position) {
        updateCounts();
        int start = 0;
        for (Partition partition : partitions) {
            int end = start + partition.count;
            if (position >= start && position < end) {
                int pos = position - start;
                if (partition.hasHeader) {
                    --pos;
                }
                Cursor cursor = null;
                // A header row has no cursor row, so its item is null.
                if (pos == -1) {
                    return cursor;
                } else if (partition.cursor != null && !partition.cursor.isClosed()
                    && partition.cursor.moveToPosition(pos)) {
                    return partition.cursor;
                }
            }
            start = end;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        updateCounts();
        int start = 0;
        for (Partition partition : partitions) {
            int end = start + partition.count;
            if (position >= start && position < end) {
                int pos = position - start;
                long id = 0;
                if (partition.hasHeader) {
                    --pos;
                }
                if (pos == -1) {
                    return id;
                } else if (partition.idColumn == -1) {
                    return id;
                } else if (partition.cursor != null && !partition.cursor.isClosed()
                    && partition.cursor.moveToPosition(pos)) {
                    return partition.cursor.getLong(partition.idColumn);
                }
            }
            start = end;
        }
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        updateCounts();
        int start = 0;
        int partitionCount = partitions.size();
        for (int o = 0; o < partitionCount; o++) {
            int end = start + partitions.get(o).count;
            if (position >= start && position < end) {
                int pos = position - start;
                if (partitions.get(o).hasHeader) {
                    --pos;
                }
                View view = null;
                if (pos == -1) {
                    // A header shown for an empty partition can be passed a null or closed cursor.
                    view = getHeaderView(o, partitions.get(o).cursor, convertView, parent);
                } else if (partitions.get(o).cursor.moveToPosition(pos)) {
                    view = getItemView(o, partitions.get(o).cursor, pos, convertView, parent);
                } else {
                    throw new IllegalStateException("Couldn't move cursor to position " + pos);
                }
                // Subclasses must return a view for every row, or getView throws here.
                if (view == null) {
                    throw new NullPointerException("View should not be null, partition: " + o
                        + " position: " + pos);
                }
                return view;
            }
            start = end;
        }
        throw new ArrayIndexOutOfBoundsException(position);
    }

    /**
     * Returns the cursor for the given partition.
     *
     * @param partitionIndex The partition index.
     */
    public Cursor getCursor(int partitionIndex) {
        return partitions.get(partitionIndex).cursor;
    }

    /**
     * Changes the cursor for the given partition. The cursor saves a reference to the columns
     * ID behind the scenes and makes getItemId work.
     * <p/>
     * The previous cursor gets closed automatically when a new cursor is set.
     *
     * @param index The partition index.
     * @param cursor The given cursor.
     */
    public void setCursor(int index, Cursor cursor) {
        Cursor oldCursor = partitions.get(index).cursor;
        // Setting the same cursor again does nothing. Otherwise the old cursor is closed, because
        // the adapter takes ownership of cursors passed in.
        if (oldCursor != cursor) {
            if (oldCursor != null && !oldCursor.isClosed()) {
                oldCursor.close();
            }
            partitions.get(index).cursor = cursor;
            if (cursor != null) {
                // getColumnIndex returns -1 when _id is missing, which makes getItemId return 0.
                partitions.get(index).idColumn = cursor.getColumnIndex(BaseColumns._ID);
            }
            invalidate();
            notifyDataSetChanged();
        }
    }

    /**
     * Indicates whether the given partition is empty.
     * 
     * @param partitionIndex Partition index to check.
     */
    public boolean isPartitionEmpty(int partitionIndex) {
        Cursor cursor = partitions.get(partitionIndex).cursor;
        // Checks the cursor directly and ignores headers and cached counts.
        return cursor == null || cursor.isClosed() || cursor.getCount() == 0;
    }

    /**
     * Returns the partition containing the passed position.
     *
     * @param position Adapter position to check.
     */
    public int getPartitionForPosition(int position) {
        updateCounts();
        int start = 0;
        for (int o = 0, N = partitions.size(); o < N; o++) {
            int end = start + partitions.get(o).count;
            if (position >= start && position < end) {
                return o;
            }
            start = end;
        }
        return -1;
    }

    /**
     * Returns the cursor position of the passed position within its partition.
     *
     * @param position Adapter position to check.
     */
    public int getPositionInPartition(int position) {
        updateCounts();
        int start = 0;
        for (Partition partition : partitions) {
            int end = start + partition.count;
            if (position >= start && position < end) {
                int pos = position - start;
                if (partition.hasHeader) {
                    --pos;
                }
                // Returns -1 both for a header row and for a position past every partition.
                return pos;
            }
            start = end;
        }
        return -1;
    }

    /**
     * Returns the start position of the given partition.
     *
     * @param index Partition index.
     */
    public int getPartitionStart(int index) {
        updateCounts();
        int start = 0;
        // index may equal the partition count, which gives the total row count. A larger index
        // throws.
        for (int o = 0; o < index; o++) {
            start += partitions.get(o).count;
        }
        return start;
    }

    protected void invalidate() {
        countsValid = false;
    }

    /*
	 * Updates all partition counters and the total count in case a cursor has
	 * changed its content.
	 */
    protected void updateCounts() {
        // Example: a header with 3 rows counts 4. A header with 0 rows counts 0, hiding the whole
        // partition, unless showEmptyHeader is set, in which case it counts 1.
        if (countsValid) {
            return;
        }
        int totalCount = 0;
        for (Partition partition : partitions) {
            final int itemsCount;
            if (partition.cursor == null || partition.cursor.isClosed()) {
                itemsCount = 0;
            } else {
                itemsCount = partition.cursor.getCount();
            }
            int count = itemsCount;
            if (partition.hasHeader) {
                if (itemsCount == 0 && !partition.showEmptyHeader) {
                    count = 0;
                } else {
                    count++;
                }
            }
            partition.count = count;
            totalCount += count;
        }
        count = totalCount;
        countsValid = true;
    }

    /**
     * Makes a new header view located at the given partition's cursor position.
     *
     * @param partition The partition index.
     * @param cursor The cursor positioned at the desired point.
     */
    protected View newHeaderView(Context context, int partition, Cursor cursor, ViewGroup parent) {
        // Subclasses that enable headers must override this, or getView throws on the null view.
        return null;
    }

    /**
     * Binds to an existing header view the values of the row cursor points to.
     *
     * @param view Header view.
     * @param partition Partition index.
     * @param cursor Cursor with correct position (should be used 'as is').
     */
    protected void bindHeaderView(View view, int partition, Cursor cursor) {
    }

    /**
     * Makes a new item view located at the given cursor position.
     *
     * @param partition The partition index.
     * @param cursor The cursor positioned at the desired point.
     */
    protected abstract View newItemView(Context context, int partition, Cursor cursor, int position, ViewGroup parent);

    /**
     * Binds to an existing view the values cursor points to.
     *
     * @param view Item view.
     * @param partition The partition index.
     * @param cursor The cursor positioned at the desired point.
     */
    protected abstract void bindItemView(View view, int partition, Cursor cursor, int position);

    /**
     * Makes a new or gets the reused header view located at the given cursor position.
     *
     * @param partition The partition index.
     * @param cursor The cursor positioned at the desired point.
     */
    protected View getHeaderView(int partition, Cursor cursor, View convertView, ViewGroup parent) {
        // Reuses convertView when the list supplies one and always rebinds it.
        View newView = convertView;
        if (newView == null) {
            newView = newHeaderView(context, partition, cursor, parent);
        }
        bindHeaderView(newView, partition, cursor);
        return newView;
    }

    /**
     * Makes a new or gets the reused item view located at the given cursor position.
     *
     * @param partition The partition index.
     * @param cursor The cursor positioned at the desired point.
     */
    protected View getItemView(int partition, Cursor cursor, int position, View convertView, ViewGroup parent) {
        View newView = convertView;
        if (newView == null) {
            newView = newItemView(context, partition, cursor, position, parent);
        }
         bindItemView(newView, partition, cursor, position);
        return newView;
    }
}
