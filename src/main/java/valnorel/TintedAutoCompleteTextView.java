/*
 * A MultiAutoCompleteTextView that, when inflated with attributes, reads its text size, text
 * color, hint color and background as resource IDs. It swaps in the values ThemeColorResolver maps
 * to those IDs, then retints the background through DrawableTinter. The single-argument
 * constructor does none of this.
 */
package valnorel;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.MultiAutoCompleteTextView;

public class TintedAutoCompleteTextView extends MultiAutoCompleteTextView {
    public TintedAutoCompleteTextView(Context context) {
        super(context);
    }

    public TintedAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyStyleAttributes(attrs);
    }

    public TintedAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyStyleAttributes(attrs);
    }

    @TargetApi(21)
    public TintedAutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        applyStyleAttributes(attrs);
    }

    private void applyStyleAttributes(AttributeSet attrs) {
        int textSize = 0;
        int textColor = 0;
        int textColorHint = 0;
        int background = 0;
        if (attrs != null) {
            int style = attrs.getStyleAttribute();
            // The style's values are read first. Attributes set directly on the view in the
            // android namespace then override them, with the style value as the fallback.
            if (style > 0) {
                TypedArray a = getContext().getTheme().obtainStyledAttributes(style, new int[]{
                        android.R.attr.textSize,
                        android.R.attr.textColor,
                        android.R.attr.textColorHint,
                        android.R.attr.background
                });
                // getResourceId keeps resource IDs rather than resolved values, because the
                // resolver is keyed by ID; 0 means the attribute is missing or not a reference.
                textSize = a.getResourceId(0, 0);
                textColor = a.getResourceId(1, 0);
                textColorHint = a.getResourceId(2, 0);
                background = a.getResourceId(3, 0);
                a.recycle();
            }

            textSize = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "textSize", textSize);
            textColor = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "textColor", textColor);
            textColorHint = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "textColorHint", textColorHint);
            background = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "background", background);

            final ThemeColorResolver colorResolver = ThemeColorResolver.getInstance();
            // Each lookup returns 0 for an unmapped ID, and every 0 below leaves the inflated
            // value in place. Text size is applied in dip.
            final int textSizeSp = colorResolver.getTextSize(textSize);
            final int textColorInt = colorResolver.getColor(textColor);
            final int textColorHintInt = colorResolver.getColor(textColorHint);
            final int textBackground = colorResolver.getColor(background);
            final ColorStateList colorStateList = colorResolver.getColorStateList(textColor);
            if (textSizeSp != 0)
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeSp);

            if (textColorInt != 0)
                setTextColor(textColorInt);

            if (textColorHintInt != 0)
                setHintTextColor(textColorHintInt);

            // A state list found for textColor, or for its alias, is set after the plain color, so
            // it wins when both exist.
            if (colorStateList != null)
                setTextColor(colorStateList);

            if (textBackground != 0) {
                setBackgroundColor(textBackground);
            }

            // This also runs when background is 0; no tint case matches then, so the background
            // stays as inflated.
            DrawableTinter.applyTint(getBackground(), background);
        }
    }
}
