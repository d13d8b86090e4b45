package valnorel;

import android.provider.CallLog;

/**
 * Platform call log columns read by the call log screens before KitKat. Indexes 0 to 4 are id,
 * number, date, duration and type; 5 to 7 the cached contact name, number type and label.
 */
final class CallLogColumnsV1 {

    static final String[] PROJECTION = {
            CallLog.Calls._ID,
            CallLog.Calls.NUMBER,
            CallLog.Calls.DATE,
            CallLog.Calls.DURATION,
            CallLog.Calls.TYPE,
            CallLog.Calls.CACHED_NAME,
            CallLog.Calls.CACHED_NUMBER_TYPE,
            CallLog.Calls.CACHED_NUMBER_LABEL
    };

    private CallLogColumnsV1() {
    }
}
