/*
 * Relative layout whose background can be repainted for any theme passed to setTheme. At inflation
 * it stores only the background resource id, from the tag or, if absent there, from the view's
 * style. setTheme resolves that id through PreferenceColorResolver for the given theme and applies
 * a nonzero result. A layout built from a Context alone keeps the id at 0.
 */
package com.valnorel.android.util.themeframework.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import valnorel.PreferenceColorResolver;
import android.support.annotation.RequiresApi;
import valnorel.ThemeSetter;

public class ThemePreviewRelativeLayout extends RelativeLayout implements ThemeSetter {

    /**
     * Background resource id captured at inflation so each setTheme call can resolve it again; 0
     * means none was found.
     */
    int backgroundRes = 0;

    public ThemePreviewRelativeLayout(Context context) {
        super(context);
    }

    public ThemePreviewRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyThemeAttributes(attrs);
    }

    public ThemePreviewRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyThemeAttributes(attrs);
    }

    @RequiresApi(21)
    public ThemePreviewRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        applyThemeAttributes(attrs);
    }

    /**
     * A zero color from the resolver keeps the current background, even one set by an earlier
     * setTheme for another theme.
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
            int style = attrs.getStyleAttribute();
            // The style is read only when the tag names one; it supplies the fallback for the tag
            // lookup.
            if (style > 0) {
                TypedArray a = getContext().getTheme().obtainStyledAttributes(style, new int[]{android.R.attr.background});
                backgroundRes = a.getResourceId(0, 0);
                a.recycle();
            }
            // A background written on the tag replaces the style's value; with neither present,
            // the stored id stays 0.
            backgroundRes = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "background", backgroundRes);
        }
    }
}
