/*
 * Turns one cursor row into a display-ready message, reading each field through the column indices
 * the adapter supplies. The raw status number becomes a MessageStatus. The box type decides
 * whether the sender shows as the self string or as a resolved contact name, and whether a date is
 * formatted. The snippet is cached by the caller through setSnippet and is dropped by getSnippet
 * whenever the pending-send state flips.
 */
package valnorel;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.voxsun.www.R;

import java.util.regex.Pattern;

public class ConversationMessageItem {

    public final long msgId;
    public final int box;
    public String address;
    public String body;
    public Pattern pattern;
    public MessageStatus status;
    public String contactName;
    public String dateText;
    Uri uri;
    final Context mContext;
    MessageListAdapter.ColumnIndices columns;
    Cursor cursor;
    CharSequence snippet;
    boolean lastFlag;
    int simSlot;

    ConversationMessageItem(Context context, Cursor cursor, MessageListAdapter.ColumnIndices columns, Pattern pattern) {
        mContext = context;
        msgId = cursor.getLong(columns.idColumn);
        this.pattern = pattern;
        this.cursor = cursor;
        this.columns = columns;

        // Thresholds are checked from high to low: -1 gives NONE, 0x40 (64) and above gives
        // FAILED, 0x20 to 0x3F (32 to 63) gives PENDING, and anything else gives RECEIVED, for
        // example 0 or -5.
        long statusValue = cursor.getLong(columns.statusColumn);
        if (statusValue == -1) {
            this.status = MessageStatus.NONE;
        } else {
            if (statusValue >= 0x40) {
                this.status = MessageStatus.FAILED;
            } else if (statusValue >= 0x20) {
                this.status = MessageStatus.PENDING;
            } else {
                this.status = MessageStatus.RECEIVED;
            }
        }

        // Message URI is CONTENT_URI plus the literal segment "msgId" and then the numeric id.
        this.uri = MessagingDatabase.ConversationTable.CONTENT_URI.buildUpon().appendPath("msgId").appendPath(String.valueOf(msgId)).build();
        box = cursor.getInt(columns.typeColumn);
        address = cursor.getString(columns.addressColumn);
        if (MessagingDatabase.ConversationTable.isFailedStatus(box)) {
            contactName = context.getString(R.string.messagelist_sender_self);
        } else {
            contactName = ContactResolver.lookupContact(address, false).getName();
        }
        body = cursor.getString(columns.messageColumn);

        // Outgoing boxes 4, 5 and 6 get no date text, so dateText stays null for them.
        if (!isOutgoing())
            dateText = MessageUtils.formatTimestampShort(context, cursor.getLong(columns.dateColumn));

        simSlot = cursor.getInt(columns.errorCodeColumn);
    }

    public boolean isOutgoing() {
        // Boxes 4, 5 and 6 count as outgoing.
        return box == 5 || box == 4 || box == 6;
    }

    public boolean isReceived() {
        // True for every box except 0 and 1, so outgoing boxes 4 to 6 also return true.
        return box != 1 && box != 0 ? true : false;
    }

    /**
     * Clears the cached snippet when isPendingSend differs from its value on the previous call.
     * For example, box 4 gives true against the initial false, so the first call returns null and
     * the caller must rebuild the snippet.
     */
    public CharSequence getSnippet() {
        boolean pendingStatus = isPendingSend();
        if (pendingStatus != lastFlag) {
            lastFlag = pendingStatus;
            snippet = null;
        }

        return snippet;
    }

    public void setSnippet(CharSequence snippet) {
        this.snippet = snippet;
    }

    public boolean isPendingSend() {
        // Box 4 or 6 gives true; box 5 is treated as failed and gives false.
        return !isFailed() && isOutgoing();
    }

    public boolean isFailed() {
        return box == 5;
    }

    @Override
    public String toString() {
        return " box: " + box + " uri: " + uri + " address: " + address + " contact: " + contactName;
    }

    public enum MessageStatus {
        NONE,
        INFO,
        FAILED,
        PENDING,
        RECEIVED;
    }

}
