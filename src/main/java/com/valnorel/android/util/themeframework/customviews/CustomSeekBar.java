/*
 * A SeekBar that tints its progress drawable and thumb by the resource ids given in XML. There is
 * no style fallback here; attributes absent from the XML give 0. The thumb is reloaded from its
 * resource, tinted and then installed, while the progress drawable is tinted in place.
 */
package com.valnorel.android.util.themeframework.customviews;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.SeekBar;

import valnorel.DrawableTinter;

public class CustomSeekBar extends SeekBar {
    public CustomSeekBar(Context context) {
        super(context);
    }

    public CustomSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyThemeAttributes(attrs);
    }

    public CustomSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyThemeAttributes(attrs);
    }

    @RequiresApi(21)
    public CustomSeekBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        applyThemeAttributes(attrs);
    }

    /**
     * Runs after super, so getProgressDrawable() returns the drawable the superclass built.
     */
    private void applyThemeAttributes(AttributeSet attrs) {
        if (attrs != null) {
            int thumbId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "thumb", 0);
            int progressDrawableId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "progressDrawable", 0);
            // Called even when progressDrawableId is 0.
            DrawableTinter.applyTint(getProgressDrawable(), progressDrawableId);
            // A new thumb drawable is loaded and set only when android:thumb names a resource;
            // otherwise the superclass thumb is left untouched.
            if (thumbId != 0) {
                Drawable thumb = ContextCompat.getDrawable(getContext(), thumbId);
                DrawableTinter.applyTint(thumb, thumbId);
                setThumb(thumb);
            }
        }
    }
}
