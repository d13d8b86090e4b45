/*
 * Recolors a RelativeLayout's background from XML. The android:background id, or the style's
 * background when that attribute is missing, goes through ThemeColorResolver. A nonzero color
 * replaces the background, and then the resulting background drawable and the id go to
 * DrawableTinter. No work is done for Context-only construction or for a null attribute set.
 */
package com.valnorel.android.util.themeframework.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import valnorel.DrawableTinter;
import valnorel.ThemeColorResolver;

public class CustomRelativeLayout extends RelativeLayout {
    public CustomRelativeLayout(Context context) {
        super(context);
    }

    public CustomRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyThemeAttributes(attrs);
    }

    public CustomRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyThemeAttributes(attrs);
    }

    @RequiresApi(21)
    public CustomRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        applyThemeAttributes(attrs);
    }

    /**
     * Needs to run after super; otherwise there would be no inflated background to replace or
     * tint.
     */
    private void applyThemeAttributes(AttributeSet attrs) {
        int styleBackground = 0;

        if (attrs != null) {
            ThemeColorResolver resolver = ThemeColorResolver.getInstance();

            int styleId = attrs.getStyleAttribute();
            // A style id of 0 means the view has no style attribute, so only the XML attribute
            // counts.
            if (styleId > 0) {
                TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(styleId, new int[]{android.R.attr.background});
                styleBackground = typedArray.getResourceId(0, 0);
                typedArray.recycle();
            }
            // For example, with style background R.drawable.x and no android:background attribute,
            // backgroundId is R.drawable.x.
            int backgroundId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "background", styleBackground);
            int backgroundColor = resolver.getColor(backgroundId);
            // A resolver result of 0 means no color is mapped, and the original background stays.
            if (backgroundColor != 0)
                setBackgroundColor(backgroundColor);

            DrawableTinter.applyTint(getBackground(), backgroundId);

        }

    }
}
