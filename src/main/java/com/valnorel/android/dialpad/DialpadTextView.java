/*
 * A text view that sizes itself to the tight bounds of its glyphs rather than to the font's line
 * height. It draws the text shifted so those bounds start at the view's top-left corner, and uses
 * a cached Roboto Light typeface.
 */
package com.valnorel.android.dialpad;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.valnorel.android.util.themeframework.customviews.CustomTextView;

import valnorel.FontCache;
import android.annotation.SuppressLint;

public class DialpadTextView extends CustomTextView {

    private Rect textBounds = new Rect();

    private String measuredText;

    public DialpadTextView(Context context) {
        super(context);
        setupTypeface();
    }

    public DialpadTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupTypeface();
    }

    @SuppressLint("MissingSuperCall")
    @Override
    public void draw(Canvas canvas) {
        Paint paint = this.getPaint();
        paint.setColor(this.getCurrentTextColor());
        // The default drawing is skipped entirely, so only the text is painted. Negating the
        // bounds moves the glyphs into place, e.g. bounds left 2 and top -30 draw at x -2, y 30.
        canvas.drawText(this.measuredText, -this.textBounds.left, -this.textBounds.top, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Stores the text and its bounds for draw. resolveSize applies the parent's exact or
        // at-most limits to those bounds.
        this.measuredText = this.getText().toString();
        this.getPaint().getTextBounds(this.measuredText, 0, this.measuredText.length(), this.textBounds);
        int width = this.resolveSize(this.textBounds.width(), widthMeasureSpec);
        int height = this.resolveSize(this.textBounds.height(), heightMeasureSpec);
        this.setMeasuredDimension(width, height);
    }

    private void setupTypeface() {
        setTypeface(FontCache.getTypeface(getContext(), "fonts/Roboto-Light.ttf"));
    }
}
