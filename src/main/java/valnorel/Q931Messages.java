/*
 * Supplies the fixed rows of the cause table: CAUSES pairs each numeric code with its text, and
 * getMessageValues turns every pair into a ContentValues row keyed by the names in COLUMNS.
 * SchemaUpgrader.seedFixedRows inserts these rows with CONFLICT_IGNORE, so a code already stored
 * keeps its existing row.
 */
package valnorel;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.List;

/**
 * The q931_message table: the text shown for each call-clearing cause code (ITU-T Q.850), looked
 * up by AccountDatabase.getCauseByCode.
 */
public class Q931Messages {

    /**
     * getMessageValues writes these same two names as literals rather than reading this array, so
     * renaming a column means changing both places.
     */
    public static final String[] COLUMNS = {
            "code",
            "cause"
    };

    /**
     * Each entry must be exactly {Integer code, String text}, because getMessageValues reads it by
     * position and casts; a wrong type or a missing element throws while the rows are built.
     */
    private static final Object[][] CAUSES = {
            {1, "Unallocated (unassigned) number"},
            {2, "No route to specified transit network"},
            {3, "No route to destination"},
            {6, "Channel unacceptable"},
            {16, "Normal call clearing"},
            {17, "User busy"},
            {18, "No user responding"},
            {19, "No answer from user (user alerted)"},
            {20, "Subscriber absent"},
            {21, "Call rejected"},
            {22, "Number changed"},
            {26, "Non-selected user clearing"},
            {27, "Destination out of order"},
            {28, "Invalid number format (address incomplete)"},
            {29, "Facility rejected"},
            {30, "Response to STATUS ENQUIRY"},
            {31, "Normal, unspecified"},
            {34, "No circuit/channel available"},
            {38, "Network out of order"},
            {41, "Temporary failure"},
            {42, "Switching equipment congestion"},
            {43, "Access information discarded"},
            {44, "Requested circuit/channel not available"},
            {47, "Resource unavailable, unspecified"},
            {50, "Requested facility not subscribed"},
            {55, "Incoming calls barred within CUG"},
            {57, "Bearer capability not authorized"},
            {58, "Bearer capability not presently available"},
            {63, "Service or option not available, unspecified"},
            {65, "Bearer capability not implemented"},
            {69, "Requested facility not implemented"},
            {79, "Service or option not implemented, unspecified"},
            {81, "Invalid call reference value"},
            {88, "Incompatible destination"},
            {95, "Invalid message, unspecified"},
            {96, "Mandatory information element is missing"},
            {97, "Message type non-existent or not implemented"},
            {98, "Message not compatible with call state"},
            {99, "Information element non-existent or not implemented"},
            {100, "Invalid information element contents"},
            {101, "Message not compatible with call state"},
            {102, "Recovery on timer expiry"},
            {111, "Protocol error, unspecified"},
            {127, "Interworking, unspecified"}
    };

    /**
     * One row per cause code.
     */
    public static List<ContentValues> getMessageValues() {
        // A new list is built on every call, so a caller can change it without touching CAUSES.
        List<ContentValues> values = new ArrayList<ContentValues>();
        for (Object[] cause : CAUSES) {
            ContentValues row = new ContentValues();
            // The Integer cast selects the put(String, Integer) overload, so the code is stored as
            // a number; for the first entry this row becomes code 1, cause "Unallocated
            // (unassigned) number".
            row.put("code", (Integer) cause[0]);
            row.put("cause", (String) cause[1]);
            values.add(row);
        }
        return values;
    }
}
