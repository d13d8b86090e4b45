/*
 * Image view whose color filter follows its drawable state. A ColorStateList is read from the
 * Styleable.TintableImageView attributes and replaced by a themed list from ThemeColorResolver
 * when one exists for the tint id. On each drawable state change, the list's color for the current
 * state becomes the filter. setColorStateList swaps the list from code, but it takes effect only
 * at the next state change.
 */
package com.valnorel.android.util.themeframework.customviews;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.voxsun.www.R;

import valnorel.Styleable;
import valnorel.ThemeColorResolver;

public class TintableImageView extends ImageView {

    /**
     * Null until an attribute or setColorStateList provides one. While it is null or not stateful,
     * no filter is applied.
     */
    private ColorStateList tintList;

    public TintableImageView(Context context) {
        super(context);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readTintAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readTintAttributes(context, attrs, defStyleAttr);
    }

    public void setColorStateList(ColorStateList tint) {
        tintList = tint;
    }

    @Override
    protected void drawableStateChanged() {
        // super runs first so getDrawableState reflects the new state before a color is picked.
        super.drawableStateChanged();

        // Only a stateful list is applied here; a list with a single color never reaches
        // applyTintState.
        if (tintList != null && tintList.isStateful()) {
            applyTintState();
        }
    }

    private void readTintAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Values come from the tag, then from defStyle. Index 0 is the first entry of
        // Styleable.TintableImageView. The two-argument constructor passes 0, so no default style
        // attribute is used there.
        TypedArray a = context.obtainStyledAttributes(attrs, Styleable.TintableImageView, defStyle, 0);
        tintList = a.getColorStateList(0);
        a.recycle();
        // Runs after the styled read so that a themed list, when found, replaces the one from XML.
        applyThemeAttributes(attrs);
    }

    private void applyThemeAttributes(AttributeSet attrs) {
        if (attrs != null) {
            int style = attrs.getStyleAttribute();
            int tintDefault = 0;
            if (style > 0) {
                TypedArray a = getContext().getTheme().obtainStyledAttributes(style, new int[]{R.attr.tint});
                tintDefault = a.getResourceId(0, 0);
                a.recycle();
            }

            // Read from the app namespace, with the style's tint id as fallback.
            int tintAttribute = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "tint", tintDefault);

            ColorStateList colorStateList = ThemeColorResolver.getInstance().getColorStateList(tintAttribute);
            if (colorStateList != null) {
                tintList = colorStateList;
            }
        }
    }

    private void applyTintState() {
        int[] currentState = getDrawableState();
        // Falls back to 0, fully transparent, when no entry matches the current state.
        int color = tintList.getColorForState(currentState, 0);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
            setColorFilter(color);
        }
    }
}
