package valnorel;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.voxsun.www.R;
import com.valnorel.android.preferences.api.PreferenceWrapper;

import java.util.List;

/**
 * Preference row that switches to a fixed black-on-red look when the color picker has new entries,
 * and again whenever a watched key changes.
 */
public class ColorPreferenceWrapper extends PreferenceWrapper implements SharedPreferences.OnSharedPreferenceChangeListener {

    private View view;
    private Context context;
    private List<String> watchedKeys;

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only keys in watchedKeys trigger a recolor.
        if (watchedKeys.contains(key)) {
            ThemePrefs.setNewColorPickerEntries(getContext(), true);
            applyColors();
        }
    }

    @Override
    public View onCreateView(ViewGroup parent) {
        view = super.onCreateView(parent);

        SharedPreferences localPrefs = context.getSharedPreferences("color_prefs", Context.MODE_PRIVATE);
        String preferenceKey = context.getString(R.string.new_color_picker_entries_pref_key);
        // Defaults to false, so the normal colors are kept until the flag is written.
        boolean newColorPickerEntries = localPrefs.getBoolean(preferenceKey, false);
        if (newColorPickerEntries) {
            applyColors();
        }

        return view;
    }

    private void applyColors() {
        TextView title = (TextView) view.findViewById(android.R.id.title);
        TextView summary = (TextView) view.findViewById(android.R.id.summary);
        title.setTextColor(ThemeColorResolver.getInstance().getColor(R.color.black));
        summary.setTextColor(ThemeColorResolver.getInstance().getColor(R.color.black));
        view.setBackgroundColor(ThemeColorResolver.getInstance().getColor(R.color.red_700));
    }

    protected ColorPreferenceWrapper() {
        super(null);
    }
}
