/*
 * Mutable holder for one presence state: a status number, kind, note, and busy and visible flags,
 * plus the sequence, transportIndex and retries counters. getStatusText maps status to a localized
 * string read from the app, with its own text for each status from 1 through 8 and the unavailable
 * text for any other value. copy and copyFrom carry every field except retries. reset sets only
 * retries, sequence and transportIndex.
 */
package valnorel;

import com.voxsun.www.R;
import com.valnorel.android.phone.ValnorelApp;

public class PresenceInfo {

    /**
     * Because this is a boxed Integer, a new instance has a null sequence until reset or a copy
     * sets it.
     */
    public Integer sequence;

    public int transportIndex;

    public int status;

    public int kind;

    public String note;

    public boolean busy;

    public boolean visible;

    public int retries;

    public PresenceInfo() {}

    /**
     * Delegates to copy() rather than Object.clone, so the result's retries starts at zero instead
     * of being copied.
     */
    @Override
    public Object clone() {
        return copy();
    }

    /**
     * ValnorelApp's instance must exist, because the strings are read from it. Unlike the icon
     * mapping, statuses 2 and 8 have their own texts here.
     */
    public String getStatusText() {

        ValnorelApp app = ValnorelApp.getInstance();
        String result = null;

        switch (status) {

        case 1:
            result = app.getString(R.string.presence_status_online);
            break;

        case 2:
            result = app.getString(R.string.presence_status_offline);
            break;

        case 3:
            result = app.getString(R.string.presence_status_away);
            break;

        case 4:
            result = app.getString(R.string.presence_status_brb);
            break;

        case 5:
            result = app.getString(R.string.presence_status_otl);
            break;

        case 6:
            result = app.getString(R.string.presence_status_otp);
            break;

        case 7:
            result = app.getString(R.string.presence_status_dnd);
            break;

        case 8:
            result = app.getString(R.string.presence_status_invisible);
            break;

        default:
            result = app.getString(R.string.presence_status_unavailbe);
            break;
        }

        return result;
    }

    /**
     * Example: after reset, retries is 0, sequence is -1 and transportIndex is -1, while status,
     * note and the flags keep their values.
     */
    public void reset() {
        retries = 0;
        sequence = -1;
        transportIndex = -1;
    }

    /**
     * This object's retries keeps its own value, because only the other fields are copied.
     */
    public void copyFrom(PresenceInfo from) {
        sequence = from.sequence;
        transportIndex = from.transportIndex;
        status = from.status;
        kind = from.kind;
        note = from.note;
        busy = from.busy;
        visible = from.visible;
    }

    public PresenceInfo copy() {
        PresenceInfo result = new PresenceInfo();
        result.sequence = sequence;
        result.transportIndex = transportIndex;
        result.status = status;
        result.kind = kind;
        result.note = note;
        result.busy = busy;
        result.visible = visible;
        return result;
    }
}
