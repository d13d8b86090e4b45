/*
 * A FrameLayout that recolors its background from the resource named in XML by android:background,
 * falling back to its style's background. The resource id goes through
 * ThemeColorResolver.getColor, and a nonzero color replaces the background. Afterwards the current
 * background drawable and the same id are handed to DrawableTinter. Views built from a Context
 * alone skip all of this.
 */
package com.valnorel.android.util.themeframework.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import valnorel.DrawableTinter;
import valnorel.ThemeColorResolver;

public class CustomFrameLayout extends FrameLayout {
    public CustomFrameLayout(Context context) {
        super(context);
    }

    public CustomFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyThemeAttributes(attrs);
    }

    public CustomFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyThemeAttributes(attrs);
    }

    @RequiresApi(21)
    public CustomFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        applyThemeAttributes(attrs);
    }

    /**
     * Runs after super, so the background inflated from XML exists before it is replaced or
     * tinted.
     */
    private void applyThemeAttributes(AttributeSet attrs) {
        int styleBackground = 0;

        if (attrs != null) {
            ThemeColorResolver resolver = ThemeColorResolver.getInstance();

            int styleId = attrs.getStyleAttribute();
            // Only a positive style id is looked up; getResourceId returns 0 when the style has no
            // background.
            if (styleId > 0) {
                TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(styleId, new int[]{android.R.attr.background});
                styleBackground = typedArray.getResourceId(0, 0);
                typedArray.recycle();
            }
            // For example, if the XML sets no android:background and the style has none,
            // backgroundId is 0.
            int backgroundId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "background", styleBackground);
            int backgroundColor = resolver.getColor(backgroundId);
            if (backgroundColor != 0)
                setBackgroundColor(backgroundColor);

            // Tinting happens even when no color was set, on whatever drawable is now the
            // background.
            DrawableTinter.applyTint(getBackground(), backgroundId);
        }
    }
}
