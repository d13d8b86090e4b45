/*
 * Holds what is known about the other party of a call and builds it from a contacts-provider
 * cursor. fromCursor reads only the first row, column by column, skips any column the cursor
 * lacks, and then closes the cursor. contactExists becomes true only when a first row was present.
 * lookupEnterpriseByNumber retries a miss for a SIP-style number against the enterprise
 * phone-lookup URI, but only when the number with its domain stripped is a global phone number.
 * The private helpers each read one optional column or pick the contact-id column from the URI
 * prefix.
 */
package valnorel;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.support.annotation.RequiresApi;

public class CallerInfo {
    public String phoneNumber;
    public String name;
    public String phoneLabel;
    public int phoneType;
    /**
     * Starts at 1 rather than 0. CallerInfoHelper decides whether to start a lookup on KitKat and
     * later by passing this value to NumberUtils.isValueOne.
     */
    public int subscriptionId = 1;
    public String label;
    public Drawable photo;
    public long lookupContactId;
    public String lookupKey;
    public Uri ringtoneUri;
    public Uri photoUri;
    public boolean isCacheHit;
    public int presentation;
    public boolean isEmergency;
    public boolean contactExists;
    public Uri contactUri;
    public int photoId;
    public String normalizedNumber;

    public CallerInfo() {
        this.presentation = 0;
        this.phoneLabel = null;
        this.phoneType = 0;
        this.label = null;
        this.photo = null;
        this.isEmergency = false;
        this.contactExists = false;
    }

    /**
     * A null cursor is accepted: no column is read, contactExists stays false, and only the flags
     * and contactUri at the end are set.
     */
    public static CallerInfo fromCursor(Context context, Uri contactRef, Cursor cursor) {
        CallerInfo ci = new CallerInfo();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int columnIndex;
                columnIndex = cursor.getColumnIndex("display_name");
                if (columnIndex != -1) {
                    ci.name = cursor.getString(columnIndex);
                }

                columnIndex = cursor.getColumnIndex("number");
                if (columnIndex != -1) {
                    ci.phoneNumber = cursor.getString(columnIndex);
                }

                if (VersionCheck.isAtLeastJellyBean()) {
                    readNormalizedNumber(cursor, ci);
                }

                // Type and label are read only when both columns exist. getTypeLabel turns the
                // type code into display text and uses the stored label when the type is the
                // custom type.
                columnIndex = cursor.getColumnIndex("label");
                int typeColumnIndex = cursor.getColumnIndex("type");
                if (columnIndex != -1 && typeColumnIndex != -1) {
                    ci.phoneType = cursor.getInt(typeColumnIndex);
                    ci.label = cursor.getString(columnIndex);
                    ci.phoneLabel = ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(),
                            ci.phoneType, ci.label).toString();
                }

                columnIndex = findContactIdColumn(contactRef, cursor);
                if (columnIndex != -1) {
                    long personId = cursor.getLong(columnIndex);
                    // From Lollipop, IDs that isEnterpriseContactId reports as enterprise are
                    // skipped. A zero ID is skipped on every release. In both cases
                    // lookupContactId and lookupKey stay unset.
                    if (VersionCheck.isAtLeastLollipop()) {
                        if (personId != 0L && !isEnterpriseContactId(personId)) {
                            readLookupKey(cursor, ci, personId);
                        }
                    } else if (personId != 0L) {
                        readLookupKey(cursor, ci, personId);
                    }
                }

                readPhotoUri(cursor, ci);

                typeColumnIndex = cursor.getColumnIndex("custom_ringtone");
                // If the column is missing or its value is null, ringtoneUri stays null.
                if (typeColumnIndex != -1 && cursor.getString(typeColumnIndex) != null) {
                    ci.ringtoneUri = Uri.parse(cursor.getString(typeColumnIndex));
                } else {
                    ci.ringtoneUri = null;
                }

                columnIndex = cursor.getColumnIndex("photo_id");
                if (columnIndex != -1) {
                    ci.photoId = cursor.getInt(columnIndex);
                }

                // This is set whenever the cursor had a first row, even if none of the expected
                // columns were present.
                ci.contactExists = true;
            }
            cursor.close();
        }
        // These lines run even when the cursor was null or empty. An empty display name becomes
        // null, so callers have only one case to test.
        ci.isCacheHit = false;
        ci.name = nullIfEmpty(ci.name);
        ci.contactUri = contactRef;
        return ci;
    }

    @RequiresApi(21)
    static CallerInfo lookupEnterpriseByNumber(Context context, String number, CallerInfo info) {
        // Only a result with no contact row and a SIP-style number is retried. The enterprise
        // result then replaces info, even if that query also finds no row. Otherwise the caller's
        // own object comes back, so callers can detect a replacement by comparing references.
        if (!info.contactExists && NumberUtils.isSipUri(number)) {
            String address = NumberUtils.stripDomain(number);
            if (PhoneNumberUtils.isGlobalPhoneNumber(address)) {
                info = queryContactInfo(context, Uri.withAppendedPath(
                        ContactsContract.PhoneLookup.ENTERPRISE_CONTENT_FILTER_URI, Uri.encode(address)));
            }
        }
        return info;
    }

    private static CallerInfo queryContactInfo(Context context, Uri contactRef) {
        // The cursor goes straight into fromCursor, which closes it. A null cursor from the
        // resolver gives an empty CallerInfo.
        return fromCursor(context, contactRef, context.getContentResolver().query(contactRef, null, null, null, null));
    }

    private static void readPhotoUri(Cursor cursor, CallerInfo ci) {
        int cindex = cursor.getColumnIndex("photo_uri");
        if (cindex != -1 && cursor.getString(cindex) != null) {
            ci.photoUri = Uri.parse(cursor.getString(cindex));
        } else {
            ci.photoUri = null;
        }
    }

    @RequiresApi(16)
    private static void readNormalizedNumber(Cursor cursor, CallerInfo ci) {
        int cindex = cursor.getColumnIndex("normalized_number");
        if (cindex != -1) {
            ci.normalizedNumber = cursor.getString(cindex);
        }
    }

    private static void readLookupKey(Cursor cursor, CallerInfo ci, long personId) {
        ci.lookupContactId = personId;
        int lookupIndex = cursor.getColumnIndex("lookup");
        if (lookupIndex != -1) {
            ci.lookupKey = cursor.getString(lookupIndex);
        }
    }

    private static String nullIfEmpty(String string) {
        // Only a zero-length string becomes null. Whitespace-only strings pass through unchanged.
        if (string != null && string.length() <= 0) {
            return null;
        }
        return string;
    }

    private static int findContactIdColumn(Uri contactRef, Cursor cursor) {
        String columnName = null;
        String contactRefString = contactRef.toString();
        if (contactRefString.startsWith("content://com.android.contacts/data/phones")) {
            columnName = "contact_id";
        } else if (contactRefString.startsWith("content://com.android.contacts/data")) {
            columnName = "contact_id";
        } else if (contactRefString.startsWith("content://com.android.contacts/phone_lookup")) {
            columnName = "_id";
        }
        return columnName != null ? cursor.getColumnIndex(columnName) : -1;
    }

    @RequiresApi(21)
    private static boolean isEnterpriseContactId(long contactId) {
        return ContactsContract.Contacts.isEnterpriseContactId(contactId);
    }
}
