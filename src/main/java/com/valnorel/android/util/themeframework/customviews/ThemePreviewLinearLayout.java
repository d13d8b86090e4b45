/*
 * Linear layout whose background can be recolored for a chosen theme. Inflation only records the
 * background resource id, taken from the tag or, failing that, from the view's style. setTheme
 * later resolves that id through PreferenceColorResolver for the theme it is given. When the
 * layout is created from a Context alone, the id stays 0.
 */
package com.valnorel.android.util.themeframework.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import valnorel.PreferenceColorResolver;
import android.support.annotation.RequiresApi;
import valnorel.ThemeSetter;

public class ThemePreviewLinearLayout extends LinearLayout implements ThemeSetter {

    /**
     * Background resource id from XML, kept for later setTheme calls; 0 when neither the tag nor
     * the style gave one.
     */
    int backgroundRes = 0;

    public ThemePreviewLinearLayout(Context context) {
        super(context);
    }

    public ThemePreviewLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyThemeAttributes(attrs);
    }

    public ThemePreviewLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyThemeAttributes(attrs);
    }

    @RequiresApi(21)
    public ThemePreviewLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        applyThemeAttributes(attrs);
    }

    /**
     * A zero color leaves the background as it was, including any color set by an earlier setTheme
     * call.
     */
    @Override
    public void setTheme(int theme) {
        PreferenceColorResolver resolver = PreferenceColorResolver.getInstance();
        int backgroundColor = resolver.getColorForTheme(backgroundRes, theme);

        if (backgroundColor != 0) {
            setBackgroundColor(backgroundColor);
        }
    }

    private void applyThemeAttributes(AttributeSet attrs) {
        if (attrs != null) {
            // A style is consulted only when the tag names one; its value becomes the fallback
            // below.
            int style = attrs.getStyleAttribute();
            if (style > 0) {
                TypedArray a = getContext().getTheme().obtainStyledAttributes(style, new int[]{android.R.attr.background});
                backgroundRes = a.getResourceId(0, 0);
                a.recycle();
            }
            // A background on the tag wins over the style's; without either, backgroundRes stays
            // 0.
            backgroundRes = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "background", backgroundRes);
        }
    }
}
