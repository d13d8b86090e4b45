/*
 * Themes a support Toolbar at inflation. textColor and background resource ids are read from the
 * tag, with the view's style as fallback, and resolved through ThemeColorResolver. Nonzero results
 * become the background color and both the title and subtitle colors. The current background
 * drawable is then handed to DrawableTinter with the background id. A Toolbar built with only a
 * Context is not themed.
 */
package com.valnorel.android.util.themeframework.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;

import valnorel.DrawableTinter;
import android.support.annotation.Nullable;
import valnorel.ThemeColorResolver;

public class CustomToolbar extends Toolbar {

    public CustomToolbar(Context context) {
        super(context);
    }

    public CustomToolbar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        applyThemeAttributes(attrs);
    }

    public CustomToolbar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyThemeAttributes(attrs);
    }

    private void applyThemeAttributes(AttributeSet attrs) {
        if (attrs != null) {
            int style = attrs.getStyleAttribute();
            int textColorDefault = 0;
            int backgroundDefault = 0;
            if (style > 0) {
                TypedArray a = getContext().getTheme().obtainStyledAttributes(style, new int[]{android.R.attr.textColor, android.R.attr.background});
                textColorDefault = a.getResourceId(0, 0);
                backgroundDefault = a.getResourceId(1, 0);
                a.recycle();
            }

            int textColor = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "textColor", textColorDefault);
            int backgroundColor = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "background", backgroundDefault);

            ThemeColorResolver resolver = ThemeColorResolver.getInstance();
            int textColorColor = resolver.getColor(textColor);
            int backgroundColorColor = resolver.getColor(backgroundColor);

            // Zero means no themed color, so the background inflated by super stays.
            if (backgroundColorColor != 0) {
                setBackgroundColor(backgroundColorColor);
            }
            // Title and subtitle share the one resolved text color; no separate subtitle attribute
            // is read.
            if (textColorColor != 0) {
                setTitleTextColor(textColorColor);
                setSubtitleTextColor(textColorColor);
            }

            // Called after setBackgroundColor, so a replaced background is the drawable that gets
            // tinted.
            DrawableTinter.applyTint(getBackground(), backgroundColor);
        }
    }
}
