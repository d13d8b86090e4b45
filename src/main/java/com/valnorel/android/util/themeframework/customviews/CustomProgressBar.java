/*
 * A ProgressBar whose indeterminate drawable is passed to DrawableTinter together with the
 * resource id that defined it. That id comes from android:indeterminateDrawable in the XML, or
 * from the view's style when the attribute is absent. No ThemeColorResolver lookup happens here,
 * and construction from a Context alone skips the step.
 */
package com.valnorel.android.util.themeframework.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import valnorel.DrawableTinter;

/**
 * Themed ProgressBar used to set custom theme attributes in XML.
 *
 * @see com.valnorel.android.util.themeframework.customviews
 */
public class CustomProgressBar extends ProgressBar {
    public CustomProgressBar(Context context) {
        super(context);
    }

    public CustomProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyThemeAttributes(attrs);
    }

    public CustomProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyThemeAttributes(attrs);
    }

    @RequiresApi(21)
    public CustomProgressBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        applyThemeAttributes(attrs);
    }

    /**
     * Called after super so getIndeterminateDrawable() returns the drawable the superclass
     * inflated.
     */
    private void applyThemeAttributes(AttributeSet attrs) {
        int styleDrawable = 0;

        if (attrs != null) {
            int styleId = attrs.getStyleAttribute();
            // A style id of 0 means no style attribute, and styleDrawable then stays 0.
            if (styleId > 0) {
                TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(styleId, new int[]
                        {android.R.attr.indeterminateDrawable});
                styleDrawable = typedArray.getResourceId(0, 0);
                typedArray.recycle();
            }

            // When neither the XML nor the style names a drawable, drawableId is 0 but the tinter
            // is still called.
            int drawableId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "indeterminateDrawable", styleDrawable);
            DrawableTinter.applyTint(getIndeterminateDrawable(), drawableId);
        }
    }
}
