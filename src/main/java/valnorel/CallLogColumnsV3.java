package valnorel;

import android.provider.CallLog;

/**
 * Lollipop call log columns: those of CallLogColumnsV2, then the call's country ISO at index 9.
 */
final class CallLogColumnsV3 {

    static final String[] PROJECTION = {
            CallLog.Calls._ID,
            CallLog.Calls.NUMBER,
            CallLog.Calls.DATE,
            CallLog.Calls.DURATION,
            CallLog.Calls.TYPE,
            CallLog.Calls.CACHED_NAME,
            CallLog.Calls.CACHED_NUMBER_TYPE,
            CallLog.Calls.CACHED_NUMBER_LABEL,
            CallLog.Calls.NUMBER_PRESENTATION,
            CallLog.Calls.COUNTRY_ISO
    };

    private CallLogColumnsV3() {
    }
}
