package valnorel;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Typefaces loaded from the app's assets, kept by asset path so each font file is read once.
 */
public final class FontCache {

    private static final Map<String, Typeface> CACHE = new HashMap<>();

    private FontCache() {
    }

    /**
     * Returns the typeface of the asset at the given path, such as "fonts/Roboto-Light.ttf", or
     * null when the asset cannot be loaded; a failed path is tried again on the next call.
     */
    public static Typeface getTypeface(Context context, String assetPath) {
        synchronized (CACHE) {
            Typeface typeface = CACHE.get(assetPath);
            if (typeface == null) {
                try {
                    typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), assetPath);
                    CACHE.put(assetPath, typeface);
                } catch (RuntimeException e) {
                    Log2.error("FontCache", "Cannot load font " + assetPath + ": " + e);
                }
            }
            return typeface;
        }
    }
}
