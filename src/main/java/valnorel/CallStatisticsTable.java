package valnorel;

import android.net.Uri;

/**
 * The call statistics kept by the app's provider: one row per call, linked to the call through
 * its id in the app's call log (local_call_log_id) or in the platform's (native_dialer_id).
 */
public final class CallStatisticsTable {

    public static final Uri CONTENT_URI = Uri.parse("content://com.voxsun.www.provider/call_statistics");

    /**
     * Index 1 is the audio quality (0 to 1), 2 the codec and 3 the id of the account the call used.
     */
    public static final String[] COLUMNS = {
            "call_statistics_id",
            "net_quality",
            "codec",
            "account_id",
            "native_dialer_id",
            "local_call_log_id"
    };

    private CallStatisticsTable() {
    }
}
