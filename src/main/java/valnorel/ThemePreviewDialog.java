package valnorel;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.voxsun.www.R;

/**
 * Shows how the colours being edited in the colour picker would look, before they are applied.
 * Its layout holds a theme_preview subtree of ThemePreview* views, which are coloured from the
 * picker colours (PreferenceColorResolver theme 100).
 */
public class ThemePreviewDialog extends BaseDialogFragment {
    /** The id under which PreferenceColorResolver keeps the picker colours. */
    private static final int PICKER_COLORS_THEME_ID = 100;

    public ThemePreviewDialog(Activity activity) {
        tag = "ThemePreviewDialogFragment";
        setLayoutResource(R.layout.theme_preview_dialog);
        builder().setTitle(activity.getString(R.string.theme_preview_dialog_title));
    }

    @Override
    public void onViewCreated(View view) {
        // The picker colours may have changed since the resolver last read them.
        PreferenceColorResolver.getInstance().loadPreferences(view.getContext());
        ThemeHelper.setThemeRecursive((ViewGroup) view.findViewById(R.id.theme_preview), PICKER_COLORS_THEME_ID);
    }
}
