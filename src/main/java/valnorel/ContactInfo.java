package valnorel;

import android.net.Uri;

/**
 * What the contacts provider knows about a number: the contact's name, the number's type and
 * label, where to open and picture the contact, and the number formatted for display.
 */
public class ContactInfo {
    public String name;
    /**
     * ContactsContract Phone.TYPE of the number and its custom label.
     */
    public int type;
    public String label;
    public Uri lookupUri;
    public Uri photoUri;
    /**
     * The number as shown for the contact, formatted for the country it was looked up in.
     */
    public CharSequence displayLabel;
}
