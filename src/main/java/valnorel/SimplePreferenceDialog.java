/*
 * Preference dialog that keeps only its title and buttons by removing the content slot once the
 * base layout is built.
 */
package valnorel;

import android.os.Bundle;

public class SimplePreferenceDialog extends PreferenceDialog {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        removeContent();
    }

    protected SimplePreferenceDialog() {
        // The dialog is built with a null context.
        super(null);
    }
}
