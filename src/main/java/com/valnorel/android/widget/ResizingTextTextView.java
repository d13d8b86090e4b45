/*
 * A text view that reruns ViewUtils.autoSizeText whenever its text or its size changes. It passes
 * two sizes fixed at construction: the text size the view started with, and a configured size from
 * its styled attributes.
 */
package com.valnorel.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.valnorel.android.util.themeframework.customviews.CustomTextView;

import valnorel.ViewUtils;
import valnorel.Styleable;

public class ResizingTextTextView extends CustomTextView {
    private final int defaultTextSize;
    private final int configuredTextSize;

    public ResizingTextTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Both sizes are in pixels, truncated to int. The configured size falls back to the
        // starting size when the attribute is absent, e.g. a 42.7 px default gives 42 for both.
        defaultTextSize = (int) getTextSize();
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, Styleable.ResizingText);
        configuredTextSize = (int) typedArray.getDimension(0, defaultTextSize);
        typedArray.recycle();
    }

    @Override
    protected void onTextChanged(CharSequence text, final int start, final int lengthBefore, final int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);

        ViewUtils.autoSizeText(this, defaultTextSize, configuredTextSize);
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        ViewUtils.autoSizeText(this, defaultTextSize, configuredTextSize);
    }
}
