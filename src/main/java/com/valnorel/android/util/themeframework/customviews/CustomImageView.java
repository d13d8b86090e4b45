/*
 * An ImageView that applies themed background, image and tint from its XML attributes and its
 * style, then keeps a multiply color filter in step with a per-state tint list. The tint list
 * comes from app:tint or the style's tint during construction, or later from setColorStateList.
 * drawableStateChanged applies it on each state change when it is stateful. The background
 * drawable and the source image are also passed to DrawableTinter together with their resource
 * ids.
 */
package com.valnorel.android.util.themeframework.customviews;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.voxsun.www.R;

import valnorel.DrawableTinter;
import valnorel.ThemeColorResolver;

public class CustomImageView extends ImageView {
    /**
     * May be null, either before setup or when the resolver yields no list; every use checks for
     * null first.
     */
    private ColorStateList tintStateList;

    public CustomImageView(Context context) {
        super(context);
    }

    public CustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyThemeAttributes(attrs);
    }

    public CustomImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyThemeAttributes(attrs);
    }

    @RequiresApi(21)
    public CustomImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        applyThemeAttributes(attrs);
    }

    /**
     * Replaces the list used on later state changes; the current filter is not recomputed until
     * the next drawableStateChanged.
     */
    public void setColorStateList(ColorStateList tintStateList) {
        this.tintStateList = tintStateList;
    }

    /**
     * Only a non-null, stateful list causes the filter to be recomputed, so a single-color list
     * keeps the filter set during setup.
     */
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (tintStateList != null && tintStateList.isStateful()) {
            updateColorFilter();
        }
    }

    private void applyThemeAttributes(AttributeSet attrs) {
        int styleTint = 0;

        if (attrs != null) {
            ThemeColorResolver resolver = ThemeColorResolver.getInstance();

            int styleBackground = 0;
            int styleId = attrs.getStyleAttribute();
            if (styleId > 0) {
                // Index 0 of the array holds the background and index 1 holds the app tint,
                // matching the getResourceId calls below.
                TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(styleId,
                        new int[]{android.R.attr.background, R.attr.tint});
                styleBackground = typedArray.getResourceId(0, 0);
                styleTint = typedArray.getResourceId(1, 0);
                typedArray.recycle();
            }
            int backgroundId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "background", styleBackground);
            // The android:src id is read only so that DrawableTinter can match the image drawable
            // to its resource; it defaults to 0 when absent.
            int imageSourceId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", 0);
            // Unlike CustomImageButton, one id serves both as the fixed color and as the state
            // list.
            int tintId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "tint", styleTint);
            int backgroundColor = resolver.getColor(backgroundId);
            int imageId = resolver.getSecondaryValue(getId());

            int tint = resolver.getColor(tintId);
            tintStateList = resolver.getColorStateList(tintId);
            if (backgroundColor != 0)
                setBackgroundColor(backgroundColor);
            if (imageId != 0)
                setImageDrawable(ContextCompat.getDrawable(getContext(), imageId));
            // MULTIPLY blends the tint with the image's own colors rather than replacing them.
            if (tint != 0) {
                setColorFilter(tint, PorterDuff.Mode.MULTIPLY);
            }

            DrawableTinter.applyTint(getBackground(), backgroundId);
            // Runs after any setImageDrawable above, so the tinted drawable is the id-based image
            // when one was found, not the android:src one.
            DrawableTinter.applyTint(getDrawable(), imageSourceId);
        }
    }

    /**
     * Falls back to 0 when no state matches; with MULTIPLY, that 0 color is what gets applied.
     */
    private void updateColorFilter() {
        int color = tintStateList.getColorForState(getDrawableState(), 0);
        setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }
}
