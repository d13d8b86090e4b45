/*
 * Updates the status of one stored message for each intent with a data URI, handled one at a time
 * on the IntentService worker thread. The status comes from an extra, defaulting to 32. Any error
 * text is first inserted into the error table, and the new row id is written with the status and
 * the current time onto the message row. A status below 32 also refreshes the thread notification.
 */
package com.valnorel.android.msg.transaction;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.valnorel.android.phone.ValnorelApp;

import valnorel.MessageNotifier;
import valnorel.MessagingDatabase;
import valnorel.Log2;

/**
 * Updates the status of a message and stores its error text, if any.
 */
public class SipMessageStatusService extends IntentService {
    private static final boolean DBG = ValnorelApp.getDebugLevel() >= 1;

    public SipMessageStatusService() {
        super(SipMessageStatusService.class.getName());
        // If the process dies while an intent is being handled, it is delivered again, so the same
        // status update may run twice.
        setIntentRedelivery(true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Uri uri = intent.getData();

        if (uri != null) {
            // A missing status extra becomes 32, so the notification refresh below is skipped.
            final int status = intent.getIntExtra("SipMessageStatusService.EXTRA_SIP_MESSAGE_STATUS", 32);
            final String errorText = intent.getStringExtra("SipMessageStatusService.EXTRA_SIP_MESSAGE_ERROR_MESSAGE");
            final int errorId = insertErrorMessage(this, errorText);

            updateMessageStatus(this, uri, status, errorId);

            if (status < 32) {
                MessageNotifier.updateThread(this, -2L, true);
            }
        }
    }

    /**
     * Insert a simple notification error message to the provider.
     * @param context the context
     * @param text the error text
     * @return the error id of the inserted error message, or 0 if there is no text.
     */
    private int insertErrorMessage(Context context, String text) {
        int errorId = 0;

        if (!TextUtils.isEmpty(text)) {
            ContentValues values = new ContentValues(1);

            values.put("error_message", text);

            Uri uri = context.getContentResolver().insert(
                    MessagingDatabase.ErrorTable.CONTENT_URI, values);

            // The id is the last path segment of the inserted row's URI.
            errorId = (int) ContentUris.parseId(uri);
        }

        return errorId;
    }

    private void updateMessageStatus(Context context, Uri msgUri, int status, int errorId) {
        ContentValues values = new ContentValues(3);

        if (DBG) {
            Log2.print("SipMessageStatusService", "updateMessageStatus:" +
                    " msgUrl=" + msgUri + ", status=" + status);
        }

        values.put("status", status);
        values.put("date_sent",
                System.currentTimeMillis());

        // error_code holds the error-table row id rather than an error code; 0 means no error text
        // was given.
        values.put("error_code", errorId);

        ContentResolver resolver = context.getContentResolver();
        resolver.update(msgUri, values, null, null);
    }
}
