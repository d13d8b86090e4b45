/*
 * An ImageButton that applies themed colors from its XML attributes: a background color, an image
 * chosen by the view's own id, a fixed color filter, and a per-state tint list. The setup runs
 * once after construction. Afterwards drawableStateChanged re-applies the color filter from the
 * stored tint list whenever the list is stateful. The tint list is read from the app-namespace
 * tint, while the fixed filter comes from the android-namespace tint.
 */
package com.valnorel.android.util.themeframework.customviews;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.ImageButton;

import valnorel.DrawableTinter;
import valnorel.ThemeColorResolver;

public class CustomImageButton extends ImageButton {
    /**
     * Set only in applyThemeAttributes; it stays null for Context-only construction, which the
     * null check in drawableStateChanged guards against.
     */
    private ColorStateList tintStateList;

    public CustomImageButton(Context context) {
        super(context);
    }

    public CustomImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyThemeAttributes(attrs);
    }

    public CustomImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyThemeAttributes(attrs);
    }

    @RequiresApi(21)
    public CustomImageButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        applyThemeAttributes(attrs);
    }

    /**
     * On every press, focus or similar state change, a stateful tint list replaces any color
     * filter set earlier, including the fixed android:tint filter.
     */
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (tintStateList != null && tintStateList.isStateful()) {
            updateColorFilter();
        }
    }

    /**
     * Runs after super, so getBackground() already holds the drawable inflated from XML.
     */
    private void applyThemeAttributes(AttributeSet attrs) {
        if (attrs != null) {
            ThemeColorResolver resolver = ThemeColorResolver.getInstance();

            int styleBackground = 0;
            int styleId = attrs.getStyleAttribute();
            if (styleId > 0) {
                TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(styleId, new int[]{android.R.attr.background});
                styleBackground = typedArray.getResourceId(0, 0);
                typedArray.recycle();
            }
            int backgroundId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "background", styleBackground);
            // The two tint lookups read different namespaces: app:tint feeds the state list and
            // android:tint feeds the one-off color.
            int tintListId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "tint", 0);
            int tintId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "tint", 0);
            int backgroundColor = resolver.getColor(backgroundId);
            // The image resource is looked up by this view's id, not by any XML attribute; a view
            // without an id passes View.NO_ID.
            int imageId = ThemeColorResolver.getInstance().getSecondaryValue(getId());

            int tint = resolver.getColor(tintId);
            tintStateList = resolver.getColorStateList(tintListId);
            if (backgroundColor != 0)
                setBackgroundColor(backgroundColor);
            if (imageId != 0)
                setImageDrawable(ContextCompat.getDrawable(getContext(), imageId));
            // A 0 color is treated as unset, so no filter is applied until a state change consults
            // the tint list.
            if (tint != 0) {
                setColorFilter(tint);
            }

            DrawableTinter.applyTint(getBackground(), backgroundId);
        }

    }

    /**
     * Picks the list's color for the current drawable state, using 0 when no entry matches.
     */
    private void updateColorFilter() {
        int color = tintStateList.getColorForState(getDrawableState(), 0);
        setColorFilter(color);
    }
}
