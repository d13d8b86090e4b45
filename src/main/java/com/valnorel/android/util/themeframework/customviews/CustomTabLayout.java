/*
 * A TabLayout that sets its background, selected-tab indicator and tab text colors at inflation
 * time. Each color id comes from the app-namespace attribute or falls back to the view's style,
 * and is resolved through ThemeColorResolver. The background is always set, from
 * R.color.primary_light, and for the accounts_sliding_tabs view that value goes through the
 * resolver instead. The indicator and text colors are applied only when their resolved values are
 * nonzero.
 */
package com.valnorel.android.util.themeframework.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

import com.voxsun.www.R;

import valnorel.ThemeColorResolver;

public class CustomTabLayout extends TabLayout {
    public CustomTabLayout(Context context) {
        super(context);
    }

    public CustomTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyThemeAttributes(attrs);
    }

    public CustomTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyThemeAttributes(attrs);
    }

    /**
     * Called after super, so any indicator and text colors the superclass set from XML are
     * overwritten here only when nonzero.
     */
    private void applyThemeAttributes(AttributeSet attrs) {
        int styleIndicatorColor = 0;
        int styleTabTextColor = 0;
        int styleSelectedTextColor = 0;

        if (attrs != null) {
            int styleId = attrs.getStyleAttribute();
            if (styleId > 0) {
                // The array order sets the indexes: 0 is the indicator, 1 is the tab text and 2 is
                // the selected text.
                TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(styleId, new int[]{R.attr.tabIndicatorColor,
                        R.attr.tabTextColor, R.attr.tabSelectedTextColor});
                styleIndicatorColor = typedArray.getResourceId(0, 0);
                styleTabTextColor = typedArray.getResourceId(1, 0);
                styleSelectedTextColor = typedArray.getResourceId(2, 0);
                typedArray.recycle();
            }

            // Attributes present in the XML override the style values; missing ones keep the style
            // value or 0.
            int indicatorColorId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "tabIndicatorColor",
                    styleIndicatorColor);
            int textColorId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "tabTextColor", styleTabTextColor);
            int textSelectedColorId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "tabSelectedTextColor",
                    styleSelectedTextColor);

            ThemeColorResolver resolver = ThemeColorResolver.getInstance();
            int indicatorColor = resolver.getColor(indicatorColorId);
            int textColor = resolver.getColor(textColorId);
            int textSelectedColor = resolver.getColor(textSelectedColorId);

            // This default applies to every other id, taken straight from the resources without
            // the resolver.
            int backgroundColor = ContextCompat.getColor(getContext(), R.color.primary_light);
            // Only the view with id accounts_sliding_tabs has its background color passed through
            // ThemeColorResolver.
            switch (getId()) {
                case R.id.accounts_sliding_tabs:
                    backgroundColor = resolver.getColor(R.color.primary_light);
                    break;
            }

            setBackgroundColor(backgroundColor);
            if (indicatorColor != 0)
                setSelectedTabIndicatorColor(indicatorColor);
            // Both colors must be nonzero; for example, a text color with a 0 selected color
            // leaves both unchanged.
            if (textSelectedColor != 0 && textColor != 0)
                setTabTextColors(textColor, textSelectedColor);
        }

    }
}
