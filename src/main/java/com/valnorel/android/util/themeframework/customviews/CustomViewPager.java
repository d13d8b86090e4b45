/*
 * Recolors a ViewPager's background from the background resource id on its tag, or in its style
 * when the tag has none. ThemeColorResolver supplies a flat color, and DrawableTinter then acts on
 * the drawable left afterwards. Only the AttributeSet constructor themes; the Context-only one
 * does not.
 */
package com.valnorel.android.util.themeframework.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import valnorel.DrawableTinter;
import valnorel.ThemeColorResolver;

public class CustomViewPager extends ViewPager {

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyThemeAttributes(attrs);
    }

    private void applyThemeAttributes(AttributeSet attrs) {
        if (attrs != null) {
            int style = attrs.getStyleAttribute();

            int backgroundDefault = 0;
            // The style is read only when the tag names one; otherwise the fallback is 0 and only
            // a background on the tag counts.
            if (style > 0) {
                TypedArray a = getContext().getTheme().obtainStyledAttributes(style, new int[]{android.R.attr.background});
                backgroundDefault = a.getResourceId(0, 0);
                a.recycle();
            }

            int background = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "background", backgroundDefault);
            int backgroundColor = ThemeColorResolver.getInstance().getColor(background);
            // A zero result keeps the background inflated by super; the tint below runs either
            // way.
            if (backgroundColor != 0) {
                setBackgroundColor(backgroundColor);
            }

            DrawableTinter.applyTint(getBackground(), background);
        }
    }
}
