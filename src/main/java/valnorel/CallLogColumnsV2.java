package valnorel;

import android.provider.CallLog;

/**
 * KitKat call log columns: those of CallLogColumnsV1, then the number presentation at index 8.
 */
final class CallLogColumnsV2 {

    static final String[] PROJECTION = {
            CallLog.Calls._ID,
            CallLog.Calls.NUMBER,
            CallLog.Calls.DATE,
            CallLog.Calls.DURATION,
            CallLog.Calls.TYPE,
            CallLog.Calls.CACHED_NAME,
            CallLog.Calls.CACHED_NUMBER_TYPE,
            CallLog.Calls.CACHED_NUMBER_LABEL,
            CallLog.Calls.NUMBER_PRESENTATION
    };

    private CallLogColumnsV2() {
    }
}
