/*
 * A preference row that edits a colour stored as an int under its key. A click opens a picker
 * whose sliders, swatch and hex field all share one ColorModel, and OK persists the model's
 * colour. The row also listens to shared preferences: a change to any watched colour key sets the
 * new-picker-entries flag through ThemePrefs and recolours the row. When the view is created, the
 * same flag in the color_prefs file decides whether the row starts recoloured.
 */
package valnorel;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.voxsun.www.R;
import com.valnorel.android.preferences.api.PreferenceWrapper;

import java.util.List;

public class ColorPreferenceWrapper extends PreferenceWrapper implements SharedPreferences.OnSharedPreferenceChangeListener {

    private View view;
    private Context context;
    /**
     * Colour keys from ThemePrefs; the position of this row's key also selects its default colour
     * id in ThemeHelper.getPrimaryColorIds.
     */
    private List<String> watchedKeys;

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (watchedKeys.contains(key)) {
            ThemePrefs.setNewColorPickerEntries(getContext(), true);
            applyColors();
        }
    }

    @Override
    public View onCreateView(ViewGroup parent) {
        // The created view is kept because applyColors and later change callbacks restyle it.
        view = super.onCreateView(parent);
        getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        // Reads the flag from the separate color_prefs file with a default of false, so a row is
        // recoloured here only after the flag has been set.
        SharedPreferences localPrefs = context.getSharedPreferences("color_prefs", Context.MODE_PRIVATE);
        String preferenceKey = context.getString(R.string.new_color_picker_entries_pref_key);
        boolean newColorPickerEntries = localPrefs.getBoolean(preferenceKey, false);
        if (newColorPickerEntries) {
            applyColors();
        }

        return view;
    }

    private void applyColors() {
        // Title and summary become black and the background red_700, all resolved through
        // ThemeColorResolver.
        TextView title = (TextView) view.findViewById(android.R.id.title);
        TextView summary = (TextView) view.findViewById(android.R.id.summary);
        title.setTextColor(ThemeColorResolver.getInstance().getColor(R.color.black));
        summary.setTextColor(ThemeColorResolver.getInstance().getColor(R.color.black));
        view.setBackgroundColor(ThemeColorResolver.getInstance().getColor(R.color.red_700));
    }

    @Override
    protected void onClick() {
        super.onClick();
        showPickerDialog();
    }

    /**
     * Opens the colour picker on the stored colour (the theme's current colour while none is
     * stored); OK stores the picked colour under this row's key.
     */
    private void showPickerDialog() {
        // If nothing has been persisted, the default is the theme colour at the same index as this
        // key in watchedKeys; for example, the third key takes the third primary colour id.
        int color = getPersistedInt(ThemeColorResolver.getInstance().getColor(ThemeHelper.getPrimaryColorIds().get(watchedKeys.indexOf(getKey()))));
        View picker = View.inflate(context, ResourceIds.Layout.picker, null);
        // One shared model: each slider, the swatch listener and the hex field observe it, so a
        // change made in one is shown in the others.
        final ColorModel colorModel = new ColorModel(color);
        ((HueSatSliderView) picker.findViewById(ResourceIds.Id.hueSatView)).observeColor(colorModel);
        ((ValueSliderView) picker.findViewById(ResourceIds.Id.valueView)).observeColor(colorModel);
        ((AlphaSliderView) picker.findViewById(ResourceIds.Id.alphaView)).observeColor(colorModel);
        final View swatch = picker.findViewById(ResourceIds.Id.swatchView);
        colorModel.addListener(new ColorListener() {
            @Override
            public void onColorChanged(ColorModel model) {
                swatch.setBackgroundColor(model.getColor());
            }
        });
        HexColorInput.bind((EditText) picker.findViewById(ResourceIds.Id.hexEdit), colorModel);
        // bind parsed the still empty hex field into the model, so the colour is set again for all.
        colorModel.setColor(color, null);

        PreferenceDialog dialog = new PreferenceDialog(context, getTitle());
        dialog.setCustomView(picker);
        dialog.setButton1(new PreferenceDialog.DialogButton(context.getString(R.string.button_ok), new PreferenceDialog.DialogButtonAction() {
            @Override
            public void perform(Dialog dialog) {
                // Only OK persists a colour; the cancel button from PreferenceStyler just
                // dismisses.
                persistInt(colorModel.getColor());
                dialog.dismiss();
            }
        }));
        dialog.setButton2(PreferenceStyler.createCancelButton(context));
        dialog.show();
    }

    public ColorPreferenceWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // The picker's five colour keys.
        this.watchedKeys = ThemePrefs.getColorPrefKeys(context, true);
    }
}
