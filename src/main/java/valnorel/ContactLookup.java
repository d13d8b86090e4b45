package valnorel;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.util.List;
import java.util.Locale;

/**
 * Finds the contact of a phone number or SIP address in the contacts provider, for the call log
 * screens. Without the contacts permission, or when no contact has the number, lookups give
 * null.
 */
public class ContactLookup {

    private static final String[] PHONE_LOOKUP_PROJECTION = {
            ContactsContract.PhoneLookup._ID,
            ContactsContract.PhoneLookup.DISPLAY_NAME,
            ContactsContract.PhoneLookup.TYPE,
            ContactsContract.PhoneLookup.LABEL,
            ContactsContract.PhoneLookup.LOOKUP_KEY,
            ContactsContract.PhoneLookup.PHOTO_URI
    };

    private static final String[] SIP_LOOKUP_PROJECTION = {
            ContactsContract.Data.CONTACT_ID,
            ContactsContract.Data.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.SipAddress.TYPE,
            ContactsContract.CommonDataKinds.SipAddress.LABEL,
            ContactsContract.Data.LOOKUP_KEY,
            ContactsContract.Data.PHOTO_URI
    };

    private final Context context;
    private final String defaultCountryIso;

    public ContactLookup(Context context, String defaultCountryIso) {
        this.context = context.getApplicationContext();
        this.defaultCountryIso = defaultCountryIso;
    }

    /**
     * The contact of the number, read in the given country (the default country when empty), or
     * null. Runs a provider query, so call it off the main thread.
     */
    public ContactInfo lookup(String number, String countryIso) {
        if (TextUtils.isEmpty(number)) {
            return null;
        }
        final String region = TextUtils.isEmpty(countryIso) ? defaultCountryIso : countryIso;
        final boolean sip = NumberUtils.isSipUri(number);
        final Cursor cursor;
        try {
            if (sip) {
                cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                        SIP_LOOKUP_PROJECTION,
                        ContactsContract.Data.MIMETYPE + " = ? AND "
                                + ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS + " = ?",
                        new String[]{ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE,
                                stripSipScheme(number)},
                        null);
            } else {
                final Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                        Uri.encode(number));
                cursor = context.getContentResolver().query(uri, PHONE_LOOKUP_PROJECTION, null, null, null);
            }
        } catch (SecurityException e) {
            return null;
        }
        if (cursor == null) {
            return null;
        }
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            final ContactInfo info = new ContactInfo();
            final long contactId = cursor.getLong(0);
            info.name = cursor.getString(1);
            info.type = cursor.getInt(2);
            info.label = cursor.getString(3);
            final String lookupKey = cursor.getString(4);
            info.lookupUri = ContactsContract.Contacts.getLookupUri(contactId, lookupKey);
            final String photo = cursor.getString(5);
            info.photoUri = photo != null ? Uri.parse(photo) : null;
            info.displayLabel = sip ? number : formatNumber(number, region);
            return info;
        } finally {
            cursor.close();
        }
    }

    /**
     * The lookup key inside a contact lookup URI (content://com.android.contacts/contacts/lookup/
     * key/id), or null for any other URI.
     */
    public static String getLookupKey(Uri lookupUri) {
        final List<String> segments = lookupUri.getPathSegments();
        if (segments.size() >= 3 && "contacts".equals(segments.get(0)) && "lookup".equals(segments.get(1))) {
            return segments.get(2);
        }
        return null;
    }

    /**
     * The number formatted for the country, or as given when it cannot be formatted.
     */
    static String formatNumber(String number, String countryIso) {
        final String formatted = TextUtils.isEmpty(countryIso) ? null
                : NumberUtils.formatNumber(number, countryIso.toUpperCase(Locale.US));
        return formatted != null ? formatted : number;
    }

    private static String stripSipScheme(String address) {
        return address.regionMatches(true, 0, "sip:", 0, 4) ? address.substring(4) : address;
    }
}
