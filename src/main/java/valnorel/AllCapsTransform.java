/*
 * Uppercases a view's text using the locale read at construction, but only after
 * setLengthChangesAllowed(true); until then each call returns the text unchanged and writes a log
 * line.
 */
package valnorel;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import java.util.Locale;

/**
 * See {@link TransformationMethodCompat} for more information
 */
public class AllCapsTransform implements TransformationMethodCompat {
    /**
     * False by default, because uppercasing can change a string's length in some locales.
     */
    private boolean enabled;
    private Locale locale;

    /**
     * Uppercases by the rules of the context's locale, once the caller allows length changes.
     */
    public AllCapsTransform(Context context) {
        // Read once here, so a later configuration change does not update it.
        locale = context.getResources().getConfiguration().locale;
    }

    public void setLengthChangesAllowed(boolean allowed) {
        enabled = allowed;
    }

    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
        if (enabled) {
            return source != null ? source.toString().toUpperCase(locale) : null;
        } else {
            Log2.log("AllCapsTransformationMethod", "Caller did not enable length changes; not transforming text");
            return source;
        }
    }

    /**
     * Needs no handling, because the result does not depend on focus.
     */
    @Override
    public void onFocusChanged(View view, CharSequence sourceText, boolean focused,
                               int direction, Rect previouslyFocusedRect) {
    }
}
