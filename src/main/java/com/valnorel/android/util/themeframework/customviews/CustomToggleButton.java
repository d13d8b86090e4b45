/*
 * Recolors a ToggleButton's background when it is inflated from XML. The background resource id
 * comes from the tag, or from the view's style when the tag has none. It is resolved through
 * ThemeColorResolver and set as a flat color if nonzero, then passed with the current background
 * to DrawableTinter. The Context-only constructor does no theming.
 */
package com.valnorel.android.util.themeframework.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ToggleButton;

import valnorel.DrawableTinter;
import android.support.annotation.RequiresApi;
import valnorel.ThemeColorResolver;

public class CustomToggleButton extends ToggleButton {
    @RequiresApi(21)
    public CustomToggleButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        applyThemeAttributes(attrs);
    }

    public CustomToggleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyThemeAttributes(attrs);
    }

    public CustomToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyThemeAttributes(attrs);
    }

    public CustomToggleButton(Context context) {
        super(context);
    }

    /**
     * With null attrs nothing is changed; a style is consulted only when the tag names one.
     */
    private void applyThemeAttributes(AttributeSet attrs) {
        if (attrs != null) {
            int style = attrs.getStyleAttribute();

            int backgroundDefault = 0;
            if (style > 0) {
                TypedArray a = getContext().getTheme().obtainStyledAttributes(style, new int[]{android.R.attr.background});
                backgroundDefault = a.getResourceId(0, 0);
                a.recycle();
            }

            int background = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "background", backgroundDefault);
            // A zero color means the resolver has no themed value for this id, so the background
            // from XML stays.
            int backgroundColor = ThemeColorResolver.getInstance().getColor(background);
            if (backgroundColor != 0) {
                setBackgroundColor(backgroundColor);
            }

            // Runs even when background is 0 or the background was just replaced by a flat color.
            // The tinter receives the current drawable together with the original id.
            DrawableTinter.applyTint(getBackground(), background);
        }
    }
}
