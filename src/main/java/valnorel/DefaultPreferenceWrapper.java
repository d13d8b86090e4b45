/*
 * PreferenceWrapper with no behaviour of its own, built with a null argument.
 */
package valnorel;

import com.valnorel.android.preferences.api.PreferenceWrapper;

public class DefaultPreferenceWrapper extends PreferenceWrapper {

    protected DefaultPreferenceWrapper() {
        super(null);
    }

}
