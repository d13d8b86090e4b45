/*
 * Recolors a LinearLayoutCompat's background at inflation time. The android:background resource
 * id, or the style's background when that attribute is absent, goes through ThemeColorResolver. A
 * nonzero color replaces the background, and then the current background drawable and the id are
 * handed to DrawableTinter.
 */
package com.valnorel.android.util.themeframework.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import android.support.v7.widget.LinearLayoutCompat;
import valnorel.DrawableTinter;
import valnorel.ThemeColorResolver;

/**
 * Themed variant of LinearLayoutCompat; the Context-only constructor applies nothing.
 */
public class CustomLinearLayoutCompat extends LinearLayoutCompat {
    public CustomLinearLayoutCompat(Context context) {
        super(context);
    }

    public CustomLinearLayoutCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyThemeAttributes(attrs);
    }

    public CustomLinearLayoutCompat(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyThemeAttributes(attrs);
    }

    /**
     * Must run after super so that getBackground() returns the drawable built from XML.
     */
    private void applyThemeAttributes(AttributeSet attrs) {
        int styleBackground = 0;
        if (attrs != null) {
            ThemeColorResolver resolver = ThemeColorResolver.getInstance();

            int styleId = attrs.getStyleAttribute();
            // Only positive style ids are read; the TypedArray is recycled right after use.
            if (styleId > 0) {
                TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(styleId, new int[]{android.R.attr.background});
                styleBackground = typedArray.getResourceId(0, 0);
                typedArray.recycle();
            }
            // A directly set android:background overrides the style; if both are missing, the id
            // is 0.
            int backgroundId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "background", styleBackground);
            int backgroundColor = resolver.getColor(backgroundId);
            // 0 from the resolver means no themed color, so setBackgroundColor is skipped.
            if (backgroundColor != 0)
                setBackgroundColor(backgroundColor);
            DrawableTinter.applyTint(getBackground(), backgroundId);
        }
    }
}
