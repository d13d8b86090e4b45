/*
 * Static helpers for the message screens. They build a multi-line details text from one message
 * row and format timestamps as a time, a date, or a date with year, by comparing against now. They
 * also show a yes/no discard dialog, extract URLs from spans, and run a simple domain-name check.
 * The details builder reads the row by fixed column positions and formats every timestamp through
 * formatTimestamp, which reuses two lazily created static Time objects.
 */
package valnorel;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.text.style.URLSpan;

import com.voxsun.www.R;

import java.util.ArrayList;

/**
 * An utility class for managing messages.
 */
public class MessageUtils
{
    private MessageUtils()
    {
        // Forbidden being instantiated.
    }

    /**
     * Builds a message details string for displaying as a message item.
     *
     * @param context
     *            The context.
     * @param cursor
     *            Cursor pointing to message.
     *
     * @return Message details string.
     */
    public static String buildMessageDetails(Context context, Cursor cursor)
    {
        // Reads type, status, address, date_sent, date and error_code at positions 6, 7, 1, 4, 3
        // and 8, which is the order of MessageListAdapter.PROJECTION, so the cursor must follow
        // that projection.
        StringBuilder details = new StringBuilder();
        Resources res = context.getResources();
        int type = cursor.getInt(6);
        int status = cursor.getInt(7);

        // to/from label depending on the message type
        if (MessagingDatabase.ConversationTable.isFailedStatus(type))
        {
            details.append(res.getString(R.string.to_address_label));
        }
        else
        {
            details.append(res.getString(R.string.from_label));
        }
        details.append(cursor.getString(1));

        // Sent timestamp
        if (type == 1)
        {
            // Only for type 1, and only when date_sent is positive, a sent line comes before the
            // main timestamp.
            long date_sent = cursor.getLong(4);
            if (date_sent > 0)
            {
                details.append('\n');
                details.append(res.getString(R.string.sent_label));
                details.append(formatTimestamp(context, date_sent, true));
            }
        }

        // Received or sent timestamp
        details.append('\n');
        // For type 1 the date column is labelled as received; for any other type it is labelled as
        // sent.
        if (type == 1)
        {
            details.append(res.getString(R.string.received_label));
        }
        else
        {
            details.append(res.getString(R.string.sent_label));
        }
        details.append(formatTimestamp(context, cursor.getLong(3), true));

        // Delivered timestamp
        if (type == 2 && status == 0)
        {
            // For type 2 with status 0, the date_sent column is shown as the delivery time, when
            // it is positive.
            long dateDelivered = cursor.getLong(4);
            if (dateDelivered > 0)
            {
                details.append('\n');
                details.append(res.getString(R.string.delivered_label));
                details.append(formatTimestamp(context, dateDelivered, true));
            }
        }

        // error code
        int errorCode = cursor.getInt(8);
        if (errorCode != 0)
        {
            // Lookup error message
            String errorMessage = null;
            // The error code is used as a row id in the error table. If no row matches,
            // errorMessage stays null and StringBuilder appends the text "null".
            Cursor errorCursor = context.getContentResolver().query(
                    ContentUris.withAppendedId(MessagingDatabase.ErrorTable.CONTENT_URI,
                        errorCode), new String[]
                    { "error_message" }, null, null, null);
            if (errorCursor.getCount() > 0)
            {
                errorCursor.moveToFirst();
                errorMessage = errorCursor.getString(0);
            }
            errorCursor.close();

            // Append error message
            details.append('\n').append(res.getString(R.string.error_code_label)).append(errorMessage);
        }

        return details.toString();
    }

    /**
     * Reused by every formatTimestamp call instead of being allocated per call; both are created
     * on first use by ensureTimeObjects.
     */
    private static Time messageTime;
    private static Time nowTime;

    public static String formatTimestamp(Context context, long timestamp, boolean fullFormat)
    {
        ensureTimeObjects();

        String result;

        messageTime.set(timestamp);
        nowTime.setToNow();
        
		int format = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_NO_NOON_MIDNIGHT | DateUtils.FORMAT_CAP_AMPM
				| DateUtils.FORMAT_SHOW_TIME;
		// Example: a timestamp from earlier today keeps the time-only format, one from another day
		// this year shows the date, and one from an earlier year shows the date and year.
		if (messageTime.year != nowTime.year)
		{
			format = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_NO_NOON_MIDNIGHT | DateUtils.FORMAT_CAP_AMPM
					| DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR;
		}
		else if (messageTime.yearDay != nowTime.yearDay)
		{
			format = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_NO_NOON_MIDNIGHT | DateUtils.FORMAT_CAP_AMPM
					| DateUtils.FORMAT_SHOW_DATE;
		}
		
		// With fullFormat, the date and time are both shown whichever branch was taken, so the
		// branches above only matter for the short form.
		if (fullFormat)
		{
			// include both date and time in the display
			format |= DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME;
		}

		result = DateUtils.formatDateTime(context, timestamp, format);

        return result;
    }

    public static String formatTimestampShort(Context context, long timestamp)
    {
    	return formatTimestamp(context, timestamp, false);
    }

    public static void showDiscardDialog(Context context, DialogInterface.OnClickListener listener)
    {
        // The positive button runs listener; the negative button only closes the dialog.
        new AlertDialog.Builder(context).setMessage(R.string.discard_message_reason)
                .setPositiveButton(R.string.yes, listener).setNegativeButton(R.string.no, null).show();
    }
    
	/**
	 * Returns the URL of each span in array order; an empty array gives an empty list.
	 */
	public static ArrayList<String> extractUrls(URLSpan[] spans)
	{
        int len = spans.length;
        ArrayList<String> toBeCopied = new ArrayList<String>();
        for (int i = 0; i < len; i++)
        {
            URLSpan urlSpan = spans[i];
            String url = urlSpan.getURL();
            toBeCopied.add(url);
        }
		return toBeCopied;
	}
	
    /**
     * Accepts a string whose first character is a letter and whose remaining characters are
     * letters, digits or dots. For example, "a1.b" passes, while "1ab", "ab-c", an empty string
     * and null fail.
     */
    public static boolean isValidDomain(String domain)
    {
        int length = (domain == null)
        	? 0
        	: domain.length();
        if (0 == length || !Character.isLetter(domain.charAt(0)))
        {
        	return false;
        }

        for (int i = 1; i < length; i++)
        {
            char c = domain.charAt(i);

            if (!Character.isLetterOrDigit(c) && (c != '.'))
            {
            	return false;
            }
        }
        return true;
    }

    private static void ensureTimeObjects()
    {
        if (messageTime == null)
        {
            messageTime = new Time();
        }
        if (nowTime == null)
        {
            nowTime = new Time();
        }
    }


}
