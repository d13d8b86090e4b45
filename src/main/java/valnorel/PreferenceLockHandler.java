/*
 * Contract for locking preferences: one method decides whether a preference is locked, one
 * reflects that state on its row view, and one handles a click on the preference.
 */
package valnorel;

import android.content.Context;
import android.preference.Preference;
import android.view.View;

public abstract class PreferenceLockHandler {

    public abstract void onPreferenceClicked(Context context, Preference preference);

    public abstract void bindPreferenceView(View preferenceView, Preference preference);

    protected abstract boolean isLocked(Preference preference);

}
