package valnorel;

import android.net.Uri;

/**
 * Host of a contact search: told which number the user picked.
 */
public interface OnPhoneNumberPickerActionListener {
    /**
     * A phone number or SIP address row (a ContactsContract Data URI) was picked.
     */
    void onPickPhoneNumberAction(Uri dataUri);

    /**
     * The user asked to call the typed number as it is.
     */
    void onCallNumberDirectly(String number);
}
