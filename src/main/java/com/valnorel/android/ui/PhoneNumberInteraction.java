package com.valnorel.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.widget.Toast;

import com.voxsun.www.R;
import com.valnorel.android.context.ActionBroadcastReceiver;

import java.util.ArrayList;
import java.util.List;

import valnorel.ContactCallRecord;

/**
 * Calls a contact picked in the contact list or the search results. The numbers and SIP addresses
 * of the contact (or the one number of a picked data row) are read off the main thread; one number
 * is called at once, the contact's default number is called when asked to use it, and otherwise
 * the user chooses. Each call counts towards the contact's frequently-called total.
 */
public final class PhoneNumberInteraction {

    private static final String[] PROJECTION = {
            ContactsContract.Data.CONTACT_ID,
            ContactsContract.Data.MIMETYPE,
            ContactsContract.Data.DATA1,
            ContactsContract.CommonDataKinds.Phone.TYPE,
            ContactsContract.CommonDataKinds.Phone.LABEL,
            ContactsContract.Data.IS_SUPER_PRIMARY
    };

    private static final String NUMBERS_ONLY = ContactsContract.Data.MIMETYPE + " IN (?, ?)";
    private static final String[] NUMBER_TYPES = {
            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
            ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE
    };

    private PhoneNumberInteraction() {
    }

    /**
     * Calls the picked number, or the contact's default one when a contact was picked.
     */
    public static void startInteractionForPhoneCall(Activity activity, Uri uri) {
        startInteraction(activity, uri, true);
    }

    /**
     * Calls the contact: its default number when it has one, else the user chooses.
     */
    public static void startCall(Activity activity, Uri contactUri) {
        startInteraction(activity, contactUri, true);
    }

    /**
     * Calls the contact or data row at the URI. With useDefault the contact's default number is
     * called without asking; without it the user chooses whenever there are several numbers.
     */
    public static void startInteraction(final Activity activity, final Uri uri, final boolean useDefault) {
        new AsyncTask<Void, Void, List<PhoneItem>>() {
            @Override
            protected List<PhoneItem> doInBackground(Void... params) {
                return loadNumbers(activity.getContentResolver(), uri);
            }

            @Override
            protected void onPostExecute(List<PhoneItem> numbers) {
                if (!activity.isFinishing()) {
                    onNumbersLoaded(activity, numbers, useDefault);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static List<PhoneItem> loadNumbers(ContentResolver resolver, Uri uri) {
        final List<PhoneItem> numbers = new ArrayList<>();
        final boolean dataRow = uri.getPathSegments().size() > 0 && "data".equals(uri.getPathSegments().get(0));
        final Uri query = dataRow ? uri : Uri.withAppendedPath(uri, ContactsContract.Contacts.Entity.CONTENT_DIRECTORY);
        final Cursor cursor;
        try {
            cursor = resolver.query(query, PROJECTION, NUMBERS_ONLY, NUMBER_TYPES, null);
        } catch (RuntimeException e) {
            // No contacts permission, or the contact is gone.
            return numbers;
        }
        if (cursor == null) {
            return numbers;
        }
        try {
            while (cursor.moveToNext()) {
                final String number = cursor.getString(2);
                if (number == null || containsNumber(numbers, number)) {
                    continue;
                }
                final PhoneItem item = new PhoneItem();
                item.contactId = cursor.getLong(0);
                item.number = number;
                item.sip = ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE.equals(cursor.getString(1));
                item.type = cursor.getInt(3);
                item.label = cursor.getString(4);
                item.superPrimary = cursor.getInt(5) != 0;
                numbers.add(item);
            }
        } finally {
            cursor.close();
        }
        return numbers;
    }

    private static boolean containsNumber(List<PhoneItem> numbers, String number) {
        for (PhoneItem item : numbers) {
            if (item.number.equals(number)) {
                return true;
            }
        }
        return false;
    }

    private static void onNumbersLoaded(final Activity activity, final List<PhoneItem> numbers, boolean useDefault) {
        if (numbers.isEmpty()) {
            Toast.makeText(activity, R.string.contact_has_no_number, Toast.LENGTH_SHORT).show();
            return;
        }
        if (numbers.size() == 1) {
            call(activity, numbers.get(0));
            return;
        }
        if (useDefault) {
            for (PhoneItem item : numbers) {
                if (item.superPrimary) {
                    call(activity, item);
                    return;
                }
            }
        }
        final CharSequence[] labels = new CharSequence[numbers.size()];
        for (int i = 0; i < labels.length; i++) {
            final PhoneItem item = numbers.get(i);
            final CharSequence type = item.sip
                    ? activity.getString(R.string.sip_address_label)
                    : ContactsContract.CommonDataKinds.Phone.getTypeLabel(activity.getResources(), item.type, item.label);
            labels[i] = type + ": " + item.number;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.call_number_choice_title)
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        call(activity, numbers.get(which));
                    }
                })
                .show();
    }

    private static void call(Activity activity, PhoneItem item) {
        activity.sendBroadcast(ActionBroadcastReceiver.createCallIntent(activity, item.number,
                "A Dial Event", "A Dial from Contacts"));
        final long contactId = item.contactId;
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                new ContactCallRecord(contactId).increment();
            }
        });
    }

    private static final class PhoneItem {
        long contactId;
        String number;
        boolean sip;
        int type;
        String label;
        boolean superPrimary;
    }
}
