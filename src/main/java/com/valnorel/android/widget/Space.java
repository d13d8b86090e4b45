/*
 * A view that takes up layout room but never draws. draw is empty. A view created VISIBLE is
 * switched to INVISIBLE, while a GONE one stays GONE.
 */
package com.valnorel.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import android.support.annotation.NonNull;

public final class Space extends View {

    public Space(Context context) {
        this(context, null);
    }

    public Space(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Space(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // INVISIBLE keeps the view in layout passes, so it still reserves its space without
        // drawing.
        if (getVisibility() == VISIBLE) {
            setVisibility(INVISIBLE);
        }
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSpaceSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = resolveSpaceSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    /**
     * Combines the suggested minimum with the parent's spec. With a minimum of 10, UNSPECIFIED
     * gives 10, AT_MOST 6 gives 6, and EXACTLY 20 gives 20.
     */
    private static int resolveSpaceSize(int specSize, int measureSpec) {
        int result = specSize;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSizeOnly = MeasureSpec.getSize(measureSpec);
        switch (specMode) {
            case MeasureSpec.UNSPECIFIED:
                result = specSize;
                break;
            case MeasureSpec.AT_MOST:
                result = Math.min(specSize, specSizeOnly);
                break;
            case MeasureSpec.EXACTLY:
                result = specSizeOnly;
                break;
            default:
                break;
        }
        return result;
    }
}
