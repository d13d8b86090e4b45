/*
 * A ScrollView that recolors its background at inflation from android:background, or from the
 * style's background when that attribute is absent. The resolved id goes through
 * ThemeColorResolver, and a nonzero color is set as the background. The current background
 * drawable and the id are then passed to DrawableTinter. Each constructor here takes an attribute
 * set, so every instance goes through this setup.
 */
package com.valnorel.android.util.themeframework.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.widget.ScrollView;

import valnorel.DrawableTinter;
import valnorel.ThemeColorResolver;

public class CustomScrollView extends ScrollView {

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyThemeAttributes(attrs);
    }

    public CustomScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyThemeAttributes(attrs);
    }

    @RequiresApi(21)
    public CustomScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        applyThemeAttributes(attrs);
    }

    /**
     * Called after super so the inflated background exists before it is recolored and tinted.
     */
    private void applyThemeAttributes(AttributeSet attrs) {
        int styleBackground = 0;

        if (attrs != null) {
            ThemeColorResolver resolver = ThemeColorResolver.getInstance();

            int styleId = attrs.getStyleAttribute();
            // getResourceId yields 0 if the style does not define a background.
            if (styleId > 0) {
                TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(styleId, new int[]{android.R.attr.background});
                styleBackground = typedArray.getResourceId(0, 0);
                typedArray.recycle();
            }
            // The XML attribute takes priority over the style; when both are missing, the id is 0.
            int backgroundId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "background", styleBackground);
            int backgroundColor = resolver.getColor(backgroundId);
            // A 0 result from the resolver is treated as no color, which leaves the background as
            // inflated.
            if (backgroundColor != 0)
                setBackgroundColor(backgroundColor);
            DrawableTinter.applyTint(getBackground(), backgroundId);
        }
    }
}
