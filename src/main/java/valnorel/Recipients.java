package valnorel;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The recipients of a conversation: the numbers or SIP addresses its messages go to, with their
 * contacts. Stored as one string, the addresses joined with ";".
 */
public class Recipients {
    private final List<String> addresses;
    private final List<ContactResolver> contacts;

    private Recipients(List<String> addresses, boolean canBlock) {
        this.addresses = new ArrayList<String>();
        this.contacts = new ArrayList<ContactResolver>();
        for (String address : addresses) {
            String trimmed = address == null ? "" : address.trim();
            if (trimmed.length() > 0 && !this.addresses.contains(trimmed)) {
                this.addresses.add(trimmed);
                // canBlock: whether the contact may be looked up here, or only in the background.
                this.contacts.add(ContactResolver.lookupContact(trimmed, canBlock));
            }
        }
    }

    /**
     * Blank and repeated addresses are left out.
     */
    public static Recipients of(List<String> addresses, boolean canBlock) {
        return new Recipients(addresses, canBlock);
    }

    /**
     * Reads the stored form, e.g. "100;200".
     */
    public static Recipients parse(String serialized, boolean canBlock) {
        List<String> addresses = new ArrayList<String>();
        if (serialized != null) {
            Collections.addAll(addresses, TextUtils.split(serialized, ";"));
        }
        return new Recipients(addresses, canBlock);
    }

    public List<String> getAddresses() {
        return Collections.unmodifiableList(addresses);
    }

    public boolean isEmpty() {
        return addresses.isEmpty();
    }

    /**
     * The stored form: the addresses joined with ";".
     */
    public String asString() {
        return join(";");
    }

    public String join(String separator) {
        return TextUtils.join(separator, addresses);
    }

    /**
     * The contacts' names (the address where there is no contact), joined with the separator.
     */
    public String formatNames(String separator) {
        List<String> names = new ArrayList<String>();
        for (ContactResolver contact : contacts) {
            names.add(contact.getName());
        }
        return TextUtils.join(separator, names);
    }

    @Override
    public String toString() {
        return asString();
    }
}
