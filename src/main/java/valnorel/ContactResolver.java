package valnorel;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A message address (number or SIP address) looked up in the address book: the contact's name and
 * stored number. Lookups are cached until the address book changes.
 */
public class ContactResolver {
    private static final Map<String, ContactResolver> cache = new HashMap<String, ContactResolver>();
    private static final ExecutorService loader = Executors.newSingleThreadExecutor();
    private static Context appContext;

    private final String address;
    private volatile String name;
    private volatile String number;
    private volatile boolean found = false;
    private volatile boolean loaded = false;

    private ContactResolver(String address) {
        this.address = address;
        this.number = address;
    }

    /**
     * Called once at app start. Any change in the address book drops the cached lookups.
     */
    public static void init(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        try {
            appContext.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true,
                    new ContentObserver(null) {
                        @Override
                        public void onChange(boolean selfChange) {
                            synchronized (cache) {
                                cache.clear();
                            }
                        }
                    });
        } catch (SecurityException e) {
            Log2.log("ContactResolver", "Cannot observe contacts: " + e);
        }
    }

    /**
     * The contact the address belongs to, or null when the address book has none (or, without
     * canBlock, when it has not been looked up yet; the lookup then runs in the background).
     */
    public static ContactResolver resolve(String address, boolean canBlock) {
        ContactResolver contact = lookupContact(address, canBlock);
        return contact.found ? contact : null;
    }

    /**
     * Never null: without a contact, the name and number are the address itself. Without canBlock
     * an address not looked up yet is looked up in the background, and shows its name once done.
     */
    public static ContactResolver lookupContact(String address, boolean canBlock) {
        String key = address == null ? "" : address;
        final ContactResolver contact;
        boolean isNew = false;
        synchronized (cache) {
            ContactResolver cached = cache.get(key);
            if (cached == null) {
                cached = new ContactResolver(key);
                cache.put(key, cached);
                isNew = true;
            }
            contact = cached;
        }
        if (!contact.loaded) {
            if (canBlock) {
                contact.load();
            } else if (isNew) {
                loader.execute(new Runnable() {
                    @Override
                    public void run() {
                        contact.load();
                    }
                });
            }
        }
        return contact;
    }

    public String getName() {
        return name != null ? name : address;
    }

    public String getNumber() {
        return number;
    }

    private synchronized void load() {
        if (loaded) {
            return;
        }
        if (appContext != null && !TextUtils.isEmpty(address)) {
            try {
                String user = stripSipScheme(address);
                int at = user.indexOf('@');
                if (at >= 0) {
                    // A SIP address matches a contact's SIP address, or else the phone number in
                    // its user part.
                    if (!querySipAddress(user) && PhoneNumberUtils.isGlobalPhoneNumber(user.substring(0, at))) {
                        queryPhoneNumber(user.substring(0, at));
                    }
                } else {
                    queryPhoneNumber(user);
                }
            } catch (SecurityException e) {
                Log2.log("ContactResolver", "No access to contacts: " + e);
            } catch (IllegalArgumentException e) {
                Log2.log("ContactResolver", "Contact lookup failed for " + address + ": " + e);
            }
        }
        loaded = true;
    }

    private boolean queryPhoneNumber(String phoneNumber) {
        ContentResolver resolver = appContext.getContentResolver();
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        Cursor cursor = resolver.query(uri, new String[] {
                ContactsContract.PhoneLookup.DISPLAY_NAME,
                ContactsContract.PhoneLookup.NUMBER
        }, null, null, null);
        return readContact(cursor);
    }

    private boolean querySipAddress(String sipAddress) {
        ContentResolver resolver = appContext.getContentResolver();
        Cursor cursor = resolver.query(ContactsContract.Data.CONTENT_URI, new String[] {
                ContactsContract.Data.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS
        }, ContactsContract.Data.MIMETYPE + "=? AND " + ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS + "=?",
                new String[] {
                        ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE, sipAddress
                }, null);
        return readContact(cursor);
    }

    private boolean readContact(Cursor cursor) {
        if (cursor == null) {
            return false;
        }
        try {
            if (cursor.moveToFirst()) {
                name = cursor.getString(0);
                number = cursor.getString(1);
                found = true;
                return true;
            }
            return false;
        } finally {
            cursor.close();
        }
    }

    private static String stripSipScheme(String address) {
        if (address.regionMatches(true, 0, "sip:", 0, 4)) {
            return address.substring(4);
        }
        if (address.regionMatches(true, 0, "sips:", 0, 5)) {
            return address.substring(5);
        }
        return address;
    }
}
