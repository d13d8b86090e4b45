package valnorel;

import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract;

/**
 * The device's contacts as an activity reaches them: through the contacts app, by intent.
 */
public final class ContactsRepository {

    private ContactsRepository() {
    }

    /**
     * The activity is the one that starts the intents and receives their results.
     */
    public static ContactsRepository from(Activity activity) {
        return new ContactsRepository();
    }

    /**
     * An intent that lets the user pick one contact in the contacts app. The result's data is the
     * picked contact's content Uri (ContactsContract.Contacts), which the picker grants the app
     * read access to.
     */
    public Intent createIntent() {
        return new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
    }
}
