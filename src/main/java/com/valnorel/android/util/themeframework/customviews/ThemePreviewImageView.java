/*
 * Image view for theme previews. At inflation it only records resource ids: background (from the
 * tag, with the style as fallback), src and tint. When setTheme is called, the background and tint
 * ids are resolved through PreferenceColorResolver for the given theme. One view can therefore be
 * repainted for different themes without reinflating, as long as setTheme comes after
 * construction.
 */
package com.valnorel.android.util.themeframework.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

import valnorel.PreferenceColorResolver;
import android.support.annotation.RequiresApi;
import valnorel.ThemeSetter;

public class ThemePreviewImageView extends ImageView implements ThemeSetter {

    /**
     * Resource ids captured from XML and kept so setTheme can resolve them again for any theme; 0
     * means none was given.
     */
    int backgroundRes = 0;
    int srcRes = 0;
    int tintRes = 0;

    public ThemePreviewImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyThemeAttributes(attrs);
    }

    public ThemePreviewImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyThemeAttributes(attrs);
    }

    @RequiresApi(21)
    public ThemePreviewImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        applyThemeAttributes(attrs);
    }

    /**
     * Resolves against the theme argument, not the activity's theme. A zero color leaves the
     * existing background or filter as is, so moving to a theme with no color keeps the previous
     * theme's color.
     */
    @Override
    public void setTheme(int theme) {
        PreferenceColorResolver preferenceColorResolver = PreferenceColorResolver.getInstance();
        PreferenceColorResolver resolver = PreferenceColorResolver.getInstance();
        int backgroundColor = resolver.getColorForTheme(backgroundRes, theme);
        int tintColor = resolver.getColorForTheme(tintRes, theme);

        if (backgroundColor != 0) {
            setBackgroundColor(backgroundColor);
        }

        if (tintColor != 0) {
            // MULTIPLY scales the image's colors by the tint instead of replacing them: white
            // areas take the tint and black ones stay black.
            setColorFilter(tintColor, PorterDuff.Mode.MULTIPLY);
        }
    }

    private void applyThemeAttributes(AttributeSet attrs) {
        if (attrs != null) {
            int style = attrs.getStyleAttribute();
            if (style > 0) {
                TypedArray a = getContext().getTheme().obtainStyledAttributes(style, new int[]{android.R.attr.background});
                backgroundRes = a.getResourceId(0, 0);
                a.recycle();
            }
            // A background on the tag overrides the style's. Tint is read from the app namespace
            // and falls back to tintRes, which is still 0 at this point.
            backgroundRes = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "background", backgroundRes);
            srcRes = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", 0);
            tintRes = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "tint", tintRes);
        }
    }
}
