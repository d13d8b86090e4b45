package valnorel;

import com.voxsun.www.R;

/**
 * Attribute sets read by the app's custom views. Each view reads a value by its index here, so the
 * order of every array is fixed; the app attributes are declared in res/values/attrs.xml.
 */
public final class Styleable {

    /**
     * ResizingTextTextView: 0 resizing_text_min_size, the smallest text size (a dimension).
     */
    public static final int[] ResizingText = {
            R.attr.resizing_text_min_size
    };

    /**
     * TextInputLayoutHelper: 0 android:hint (the layout's own hint, not read by the helper),
     * 1 helperText, 2 helperTextSize, 3 helperTextColor.
     */
    public static final int[] TextInputLayoutHelper = {
            android.R.attr.hint,
            R.attr.helperText,
            R.attr.helperTextSize,
            R.attr.helperTextColor
    };

    /**
     * TintableImageView: 0 tint, a colour state list.
     */
    public static final int[] TintableImageView = {
            R.attr.tint
    };

    /**
     * Preference wrappers: 0 secondaryText, the line shown under the summary.
     */
    public static final int[] PreferenceWrapper = {
            R.attr.secondaryText
    };

    private Styleable() {
    }
}
