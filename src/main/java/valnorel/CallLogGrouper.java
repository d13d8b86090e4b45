/*
 * Walks a call-log cursor from first row to last. Each row gets a date bucket and is reported
 * through onItemGrouped. A run of consecutive rows with matching numbers counts as a group, and
 * runs longer than one are reported through onGroupMerged with their start position and length,
 * with merging disabled. The bucket is computed only when a new number starts, so every row of a
 * run takes its first row's bucket. The static Date and calendar scratch objects are shared by all
 * instances, so grouping must not run on two threads at once.
 */
package valnorel;

import android.database.Cursor;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;

import java.util.Date;
import java.util.GregorianCalendar;

class CallLogGrouper {

    private final GroupingListener listener;

    private static final Date firstDate = new Date();
    private static final Date secondDate = new Date();
    private static final GregorianCalendar calendar = new GregorianCalendar();

    public interface GroupingListener {
        void onGroupMerged(int pos, int length, boolean allowMerge);
        void onItemGrouped(Uri callUri, int dateGroup);
        void onGroupingStarted();
    }

    public CallLogGrouper(GroupingListener listener) {
        this.listener = listener;
    }

    public void groupCalls(Cursor cursor) {
        final int count = cursor.getCount();
        // An empty cursor returns before onGroupingStarted, so no callback fires.
        if (count == 0) {
            return;
        }
        listener.onGroupingStarted();
        int dateGroup;
        int groupLength = 1;
        final long now = System.currentTimeMillis();
        cursor.moveToFirst();
        // column 1 holds the number, column 2 the call date
        String currentNumber = cursor.getString(1);
        long date = cursor.getLong(2);
        Uri uri = CallLogColumns.getCallUri(cursor);
        // Buckets are 0 when compareDays returns 0, 1 when it returns 1, and 2 otherwise.
        dateGroup = dateGroupOf(date, now);
        listener.onItemGrouped(uri, dateGroup);
        while (cursor.moveToNext()) {
            String number = cursor.getString(1);
            boolean sameNumber = isSameNumber(currentNumber, number);
            uri = CallLogColumns.getCallUri(cursor);
            date = cursor.getLong(2);
            if (sameNumber) {
                ++groupLength;
            } else {
                dateGroup = dateGroupOf(date, now);
                int currentPos;
                if (groupLength > 1) {
                    currentPos = cursor.getPosition();
                    // The run ends just before the current row. For example, if rows 0 to 2 match
                    // and row 3 differs, position 3 minus length 3 gives start 0.
                    int pos = currentPos - groupLength;
                    notifyGroup(pos, groupLength);
                }
                currentNumber = number;
                groupLength = 1;
            }
            listener.onItemGrouped(uri, dateGroup);
        }
        if (groupLength > 1) {
            // A run reaching the last row is reported here. For example, with 5 rows and the last
            // two matching, it starts at 3 with length 2.
            notifyGroup(count - groupLength, groupLength);
        }
    }

    private int dateGroupOf(long date, long now) {
        firstDate.setTime(date);
        secondDate.setTime(now);
        int callDay = CalendarDayUtils.compareDays(calendar, firstDate, secondDate);
        if (callDay == 0)
            return 0;
        if (callDay == 1)
            return 1;
        return 2;
    }

    private boolean isSameNumber(String number, String otherNumber) {
        // True when either string is a SIP address, not only when both are. In that case the
        // address comparison is used instead of phone-number comparison.
        boolean bothSipUri = NumberUtils.isSipUri(number) || NumberUtils.isSipUri(otherNumber);
        if (bothSipUri) {
            return isSameAddress(number, otherNumber);
        }
        return PhoneNumberUtils.compare(number, otherNumber);
    }

    private boolean isSameAddress(String address, String otherAddress) {
        boolean isSame;
        if (address == null || otherAddress == null) {
            // With a null on either side, the addresses match only when both are null.
            isSame = address == otherAddress;
        } else {
            String name = address;
            String domain = "";
            int nameEnd = address.indexOf("@");
            if (nameEnd != -1) {
                name = address.substring(0, nameEnd);
                domain = address.substring(nameEnd);
            }
            String otherName = otherAddress;
            String otherDomain = "";
            int otherNameEnd = otherAddress.indexOf("@");
            if (otherNameEnd != -1) {
                otherName = otherAddress.substring(0, otherNameEnd);
                otherDomain = otherAddress.substring(otherNameEnd);
            }
            isSame = name.equals(otherName) && domain.equalsIgnoreCase(otherDomain);
        }
        return isSame;
    }

    private void notifyGroup(int pos, int groupLength) {
        listener.onGroupMerged(pos, groupLength, false);
    }

}
