package valnorel;

import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;

/**
 * Intents and diagnostics the main screens share: the add-contact intent and a log of the extras
 * an activity result carries.
 */
public final class ConfigHolder {

    private static final String TAG = "ConfigHolder";

    private ConfigHolder() {
    }

    /**
     * The platform's new-contact screen.
     */
    public static Intent createAddContactIntent() {
        return new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
    }

    /**
     * Logs every extra of the intent as key=value, one line each. A null intent or one without
     * extras logs a single line saying so.
     */
    public static void logExtras(Intent intent) {
        final Bundle extras = intent != null ? intent.getExtras() : null;
        if (extras == null || extras.isEmpty()) {
            Log2.log(TAG, "no extras");
            return;
        }
        for (String key : extras.keySet()) {
            Log2.log(TAG, "extra " + key + "=" + extras.get(key));
        }
    }
}
