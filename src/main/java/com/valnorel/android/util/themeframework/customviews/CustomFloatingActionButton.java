/*
 * A floating action button that, when built from XML attributes, recolors its background from the
 * resource named by android:background or by its style's background. A nonzero color from
 * ThemeColorResolver is set both as the plain background color and as the background tint list.
 * The background drawable and the resource id are then passed to DrawableTinter. The Context-only
 * constructor does none of this.
 */
package com.valnorel.android.util.themeframework.customviews;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;

import valnorel.DrawableTinter;
import valnorel.ThemeColorResolver;

public class CustomFloatingActionButton extends FloatingActionButton {
    public CustomFloatingActionButton(Context context) {
        super(context);
    }

    public CustomFloatingActionButton(Context context, AttributeSet set) {
        super(context, set);
        applyThemeAttributes(set);
    }

    public CustomFloatingActionButton(Context context, AttributeSet set, int padding) {
        super(context, set, padding);
        applyThemeAttributes(set);
    }

    /**
     * Called after the superclass constructor, so getBackground() already holds the drawable that
     * the superclass built; a null attribute set leaves the button unchanged.
     */
    private void applyThemeAttributes(AttributeSet set) {
        if (set != null) {
            ThemeColorResolver resolver = ThemeColorResolver.getInstance();
            int styleBackground = 0;
            int styleId = set.getStyleAttribute();
            // A style id of 0 means the XML names no style, so the style lookup is skipped and the
            // fallback stays 0.
            if (styleId > 0) {
                TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(styleId, new int[]{android.R.attr.background});
                styleBackground = typedArray.getResourceId(0, 0);
                typedArray.recycle();
            }
            // An explicit android:background wins over the style's background; if the attribute is
            // absent, the style value (possibly 0) is used.
            int backgroundId = set.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "background", styleBackground);
            int backgroundColor = resolver.getColor(backgroundId);
            // The resolver's 0 result means no color, which keeps the inherited background.
            if (backgroundColor != 0) {
                setBackgroundColor(backgroundColor);
                setBackgroundTintList(ColorStateList.valueOf(backgroundColor));
            }
            DrawableTinter.applyTint(getBackground(), backgroundId);
        }

    }
}
