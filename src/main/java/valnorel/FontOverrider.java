package valnorel;

import android.content.Context;
import android.graphics.Typeface;

import java.lang.reflect.Field;

/**
 * Replaces one of Typeface's static default faces (such as SANS_SERIF) with a font from the app's
 * assets, so views that use the default face draw with the custom font.
 */
public final class FontOverrider {

    private FontOverrider() {
    }

    /**
     * A missing asset or a platform that refuses the change leaves the default face in place; the
     * failure is only logged.
     */
    public static void setDefaultFont(Context context, String staticTypefaceFieldName, String fontAssetName) {
        try {
            Typeface customFont = Typeface.createFromAsset(context.getAssets(), fontAssetName);
            Field field = Typeface.class.getDeclaredField(staticTypefaceFieldName);
            field.setAccessible(true);
            field.set(null, customFont);
        } catch (Exception e) {
            Log2.log("FontOverrider", "Cannot set default font " + fontAssetName + ": " + e);
        }
    }
}
