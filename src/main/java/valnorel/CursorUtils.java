package valnorel;

import android.database.AbstractCursor;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Copies query results into memory, so the cursor a loader or query handler delivered can be
 * closed at once, and closes cursors that may be null.
 */
public final class CursorUtils {

    private CursorUtils() {
    }

    /**
     * Copies every row of the cursor into an in-memory cursor positioned before the first row.
     * Each row keeps the columns it had in the source, which matters for merged results whose rows
     * come from tables with different columns. Null gives null. The source is left open; the
     * copy gets no change notifications, so its users observe the data themselves.
     */
    public static Cursor copyCursor(Cursor cursor) {
        if (cursor == null || cursor.isClosed()) {
            return null;
        }
        final RowCursor copy = new RowCursor(cursor.getColumnNames());
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            final String[] columns = cursor.getColumnNames();
            final Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = readValue(cursor, i);
            }
            copy.addRow(columns, values);
        }
        return copy;
    }

    /**
     * Closes the cursor unless it is null or closed already.
     */
    public static void closeCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    /**
     * The value of a column of the current row, as the type the cursor stores it in.
     */
    static Object readValue(Cursor cursor, int column) {
        switch (cursor.getType(column)) {
            case Cursor.FIELD_TYPE_INTEGER:
                return cursor.getLong(column);
            case Cursor.FIELD_TYPE_FLOAT:
                return cursor.getDouble(column);
            case Cursor.FIELD_TYPE_BLOB:
                return cursor.getBlob(column);
            case Cursor.FIELD_TYPE_NULL:
                return null;
            default:
                return cursor.getString(column);
        }
    }

    /**
     * A cursor over rows held in memory, where each row has its own column names: the column
     * names and indexes reported are those of the current row (of the first row before the first
     * move, and the given default columns while there are no rows).
     */
    public static class RowCursor extends AbstractCursor {

        private final String[] emptyColumns;
        private final List<String[]> rowColumns = new ArrayList<>();
        private final List<Object[]> rowValues = new ArrayList<>();

        public RowCursor(String[] emptyColumns) {
            this.emptyColumns = emptyColumns;
        }

        public void addRow(String[] columns, Object[] values) {
            rowColumns.add(columns);
            rowValues.add(values);
        }

        @Override
        public int getCount() {
            return rowValues.size();
        }

        @Override
        public String[] getColumnNames() {
            if (rowColumns.isEmpty()) {
                return emptyColumns;
            }
            final int row = Math.max(0, Math.min(getPosition(), rowColumns.size() - 1));
            return rowColumns.get(row);
        }

        private Object value(int column) {
            final int position = getPosition();
            if (position < 0 || position >= rowValues.size()) {
                throw new android.database.CursorIndexOutOfBoundsException(position, rowValues.size());
            }
            return rowValues.get(position)[column];
        }

        @Override
        public String getString(int column) {
            final Object value = value(column);
            return value == null ? null : value.toString();
        }

        @Override
        public short getShort(int column) {
            return (short) getLong(column);
        }

        @Override
        public int getInt(int column) {
            return (int) getLong(column);
        }

        @Override
        public long getLong(int column) {
            final Object value = value(column);
            if (value == null) {
                return 0;
            }
            if (value instanceof Number) {
                return ((Number) value).longValue();
            }
            try {
                return Long.parseLong(value.toString());
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        @Override
        public float getFloat(int column) {
            return (float) getDouble(column);
        }

        @Override
        public double getDouble(int column) {
            final Object value = value(column);
            if (value == null) {
                return 0;
            }
            if (value instanceof Number) {
                return ((Number) value).doubleValue();
            }
            try {
                return Double.parseDouble(value.toString());
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        @Override
        public byte[] getBlob(int column) {
            final Object value = value(column);
            return value instanceof byte[] ? (byte[]) value : null;
        }

        @Override
        public int getType(int column) {
            final Object value = value(column);
            if (value == null) {
                return FIELD_TYPE_NULL;
            }
            if (value instanceof byte[]) {
                return FIELD_TYPE_BLOB;
            }
            if (value instanceof Double || value instanceof Float) {
                return FIELD_TYPE_FLOAT;
            }
            if (value instanceof Number) {
                return FIELD_TYPE_INTEGER;
            }
            return FIELD_TYPE_STRING;
        }

        @Override
        public boolean isNull(int column) {
            return value(column) == null;
        }
    }
}
