/*
 * Lock handler backed by PremiumFeatureChecker. On a locked row the lock icon is shown and the
 * checkbox hidden, and clicking it shows a message dialog; on an unlocked row the checkbox is
 * shown and its clicks go to the preference.
 */
package valnorel;

import android.app.Activity;
import android.content.Context;
import android.preference.Preference;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.voxsun.www.R;
import com.valnorel.android.preferences.api.CheckBoxPreferenceWrapper;

public class PremiumPreferenceHandler extends PreferenceLockHandler {

    @Override
    protected boolean isLocked(Preference preference) {
        return PremiumFeatureChecker.isPremiumLocked(preference);
    }

    @Override
    public void onPreferenceClicked(Context context, Preference preference) {
        if (isLocked(preference)) {
            // The title string is upper-cased with the default locale before it is shown.
            String title = context.getString(R.string.get_valnorel_gold_dialog_title).toUpperCase();
            String message = context.getString(R.string.get_valnorel_gold_dialog_message);
            // The context must be an Activity, otherwise the cast throws ClassCastException.
            UiHelper.showMessageDialog((Activity) context, title, message);
        }
    }

    @Override
    public void bindPreferenceView(View view, Preference preference) {
        ImageView premiumLockImage = (ImageView) view.findViewById(R.id.premium_lock);
        // Rows whose layout has no lock image or checkbox simply skip that part.
        if (premiumLockImage != null) {
            if (isLocked(preference)) {
                premiumLockImage.setVisibility(View.VISIBLE);
            } else {
                premiumLockImage.setVisibility(View.GONE);
            }
        }

        CheckBox checkBox = (CheckBox) view.findViewById(android.R.id.checkbox);
        if (checkBox != null) {
            if (isLocked(preference)) {
                checkBox.setVisibility(View.GONE);
            } else {
                checkBox.setVisibility(View.VISIBLE);
                // The preference must be a CheckBoxPreferenceWrapper, otherwise this cast throws
                // ClassCastException.
                checkBox.setOnClickListener((CheckBoxPreferenceWrapper) preference);
            }
        }
        view.invalidate();
    }

}
