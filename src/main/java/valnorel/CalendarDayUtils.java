package valnorel;

import java.util.Calendar;
import java.util.Date;

/**
 * Calendar day arithmetic for grouping calls by day.
 */
final class CalendarDayUtils {

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private CalendarDayUtils() {
    }

    /**
     * Number of calendar days from the first date to the second, in the calendar's time zone: 0 on
     * the same day, 1 when the second is the next day, negative when it is earlier. A call at 23:50
     * compared with 00:10 the next morning gives 1. The calendar is used as scratch space.
     */
    static int compareDays(Calendar calendar, Date first, Date second) {
        final long firstDay = startOfDay(calendar, first);
        final long secondDay = startOfDay(calendar, second);
        // Rounded, so a day that is 23 or 25 hours long across a daylight saving change still
        // counts as one.
        return (int) Math.round((secondDay - firstDay) / (double) DAY_MILLIS);
    }

    private static long startOfDay(Calendar calendar, Date date) {
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
