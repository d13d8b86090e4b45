/*
 * A LinearLayout that recolors its background from the resource named by android:background, or by
 * its style's background when the attribute is absent. The id is resolved through
 * ThemeColorResolver, and a nonzero color replaces the background. Afterwards the background
 * drawable and the id go to DrawableTinter. Construction from a Context alone applies nothing.
 */
package com.valnorel.android.util.themeframework.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import valnorel.DrawableTinter;
import valnorel.ThemeColorResolver;

public class CustomLinearLayout extends LinearLayout {
    public CustomLinearLayout(Context context) {
        super(context);
    }

    public CustomLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyThemeAttributes(attrs);
    }

    public CustomLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyThemeAttributes(attrs);
    }

    @RequiresApi(21)
    public CustomLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        applyThemeAttributes(attrs);
    }

    /**
     * Called at the end of each XML constructor, after the superclass has built the background
     * drawable.
     */
    private void applyThemeAttributes(AttributeSet attrs) {
        int styleBackground = 0;

        if (attrs != null) {
            ThemeColorResolver resolver = ThemeColorResolver.getInstance();

            int styleId = attrs.getStyleAttribute();
            // getStyleAttribute returns 0 when no style is given, which skips the theme lookup.
            if (styleId > 0) {
                TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(styleId, new int[]{android.R.attr.background});
                styleBackground = typedArray.getResourceId(0, 0);
                typedArray.recycle();
            }
            // With neither the attribute nor a style background, the id stays 0 and is still
            // passed on to the resolver and the tinter.
            int backgroundId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "background", styleBackground);
            int backgroundColor = resolver.getColor(backgroundId);
            // A resolver result of 0 leaves the inflated background in place.
            if (backgroundColor != 0)
                setBackgroundColor(backgroundColor);

            DrawableTinter.applyTint(getBackground(), backgroundId);
        }
    }
}
