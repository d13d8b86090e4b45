package valnorel;

import android.content.res.Resources;
import android.provider.CallLog;

import com.voxsun.www.R;

/**
 * Texts of the call types (incoming, outgoing, missed) for the call details screen.
 */
public class CallTypeResources {

    private final CharSequence incomingName;
    private final CharSequence outgoingName;
    private final CharSequence missedName;

    public CallTypeResources(Resources resources) {
        incomingName = resources.getString(R.string.type_incoming);
        outgoingName = resources.getString(R.string.type_outgoing);
        missedName = resources.getString(R.string.type_missed);
    }

    /**
     * The name of a CallLog.Calls type. Types other than incoming and missed (outgoing, and the
     * rarer ones) read as outgoing.
     */
    public CharSequence getCallTypeText(int callType) {
        switch (callType) {
            case CallLog.Calls.INCOMING_TYPE:
                return incomingName;
            case CallLog.Calls.MISSED_TYPE:
                return missedName;
            default:
                return outgoingName;
        }
    }

    /**
     * Missed calls have no length worth showing.
     */
    public static boolean hidesDuration(int callType) {
        return callType == CallLog.Calls.MISSED_TYPE;
    }
}
