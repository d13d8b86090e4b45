/*
 * Shows the color picker settings screen and connects its entries and menu to the theme helpers.
 * Importing applies the current theme's colors and recreates the activity so the screen redraws
 * with them. The preview entry opens a dialog, and the apply-theme menu item, whose icon is tinted
 * when the menu is built, calls ThemeHelper.applyTheme. On attach the fragment registers itself as
 * a back listener with its host container.
 */
package valnorel;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.Preference;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.voxsun.www.R;
import com.valnorel.android.preferences.ValnorelPreferenceActivityContainer;

public class ColorPickerPreferenceFragment extends BasePreferenceFragment implements ValnorelPreferenceActivityContainer.BackListener {

    @Override
    public int getPreferencesResId() {
        return R.xml.color_picker_preference;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupPreferenceClicks();

    }

    /**
     * The host activity must be a ValnorelPreferenceActivityContainer; the cast in this method fails
     * for any other activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((ValnorelPreferenceActivityContainer) activity).addBackListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal;
        switch (item.getItemId()) {
            // The theme is applied first, and the item is still passed to the superclass, whose
            // result is returned.
            case R.id.apply_theme:
                applyTheme();
                retVal = super.onOptionsItemSelected(item);
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }

    @Override
    public int getTitleResId() {
        return R.string.pref_title_color_picker;
    }

    /**
     * Preference changes need no reaction here, because the entries act through click listeners
     * and the menu instead.
     */
    @Override
    protected void onPreferenceValueChanged(SharedPreferences sharedPreferences, String key) {

    }

    private void setupPreferenceClicks() {
        findPreference(getString(R.string.import_colors_pref_key)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                int currentThemeId = ThemeStore.getCurrentThemeId(getActivity());
                ThemeHelper.applyThemeColors(getActivity(), currentThemeId);
                // Recreating the activity rebuilds its views, which is what makes the newly
                // applied colors visible on this screen.
                getActivity().recreate();
                return true;
            }
        });

        findPreference(getString(R.string.preview_button_pref_key)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The dialog is shown with the activity's fragment manager rather than this
                // fragment's.
                ThemePreviewDialog dialog = new ThemePreviewDialog(getActivity());
                dialog.show(getActivity().getFragmentManager());
                return true;
            }
        });
    }

    private void applyTheme() {
        ThemeHelper.applyTheme(getActivity(), true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.color_picker_menu, menu);
        MenuItem applyTheme = menu.findItem(R.id.apply_theme);
        Drawable icon = applyTheme.getIcon();
        // The icon is tinted before super runs, so the item shows the tinted drawable.
        DrawableTinter.applyTint(icon, R.drawable.ic_checked);

        super.onCreateOptionsMenu(menu, inflater);
    }

}
