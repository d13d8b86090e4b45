/*
 * Applies themed colors to a ListView's background and divider from the XML attributes or, as a
 * fallback, from the view's style. The background color goes through ThemeColorResolver and is set
 * only when nonzero. The divider and background drawables are each passed with their resource ids
 * to DrawableTinter.
 */
package com.valnorel.android.util.themeframework.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.widget.ListView;

import valnorel.DrawableTinter;
import valnorel.ThemeColorResolver;

/**
 * Themed ListView used to set custom theme attributes in XML.
 *
 * @see com.valnorel.android.util.themeframework.customviews
 */
public class CustomListView extends ListView {
    public CustomListView(Context context) {
        super(context);
    }

    public CustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyThemeAttributes(attrs);
    }

    public CustomListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyThemeAttributes(attrs);
    }

    @RequiresApi(21)
    public CustomListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        applyThemeAttributes(attrs);
    }

    /**
     * Runs after the superclass constructor, so getDivider() and getBackground() return the
     * inflated drawables.
     */
    private void applyThemeAttributes(AttributeSet attrs) {
        int styleBackground = 0;
        int styleDivider = 0;

        if (attrs != null) {
            ThemeColorResolver resolver = ThemeColorResolver.getInstance();

            int styleId = attrs.getStyleAttribute();
            if (styleId > 0) {
                // Index 0 holds the background and index 1 holds the divider, matching the
                // getResourceId reads below.
                TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(styleId, new int[]
                        {android.R.attr.background, android.R.attr.divider});
                styleBackground = typedArray.getResourceId(0, 0);
                styleDivider = typedArray.getResourceId(1, 0);
                typedArray.recycle();
            }

            int backgroundId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "background", styleBackground);
            // A divider in the XML overrides one from the style; a missing divider in both gives
            // 0.
            int dividerId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "divider", styleDivider);

            int backgroundColor = resolver.getColor(backgroundId);
            resolver.getColor(dividerId);
            if (backgroundColor != 0)
                setBackgroundColor(backgroundColor);
            // The divider is tinted only when some divider resource id was found, unlike the
            // background, which is always passed on.
            if (dividerId != 0) {
                DrawableTinter.applyTint(getDivider(), dividerId);
            }

            DrawableTinter.applyTint(getBackground(), backgroundId);
        }
    }
}
