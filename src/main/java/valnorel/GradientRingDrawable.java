/*
 * Draws an anti-aliased stroked oval that is inset so the stroke stays inside the bounds and
 * rotated about its centre. It is filled with a vertical gradient built from four configured
 * colours, each composited over the current tint colour. The shader is rebuilt lazily in draw()
 * whenever shaderDirty is set. Changes to stroke width, tint, bounds or a state that alters the
 * tint set that flag. The unscaled stroke width is reported as padding, and a zero width makes the
 * drawable report itself transparent.
 */
package valnorel;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.ColorUtils;

class GradientRingDrawable extends Drawable {

    private ColorStateList tintList;
    private int currentColor;
    /**
     * Starts true so the first draw builds the shader.
     */
    private boolean shaderDirty = true;
    private int startColor, midStartColor, endColor, midEndColor;

    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    final Rect boundsRect = new Rect();
    final RectF ovalRect = new RectF();
    private float rotation;

    public GradientRingDrawable() {
        paint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Stores the colours without setting shaderDirty or invalidating, so they reach the gradient
     * only at the next rebuild triggered by a stroke, tint, bounds or state change.
     */
    void setColors(int startColor, int midStartColor, int endColor, int midEndColor) {
        this.startColor = startColor;
        this.midStartColor = midStartColor;
        this.endColor = endColor;
        this.midEndColor = midEndColor;
    }

    float strokeWidth;

    void setStrokeWidth(float strokeWidth) {
        if (this.strokeWidth != strokeWidth) {
            this.strokeWidth = strokeWidth;
            // The painted stroke is 1.3333 times the stored width: a width of 3 paints about 4
            // pixels. Padding and the gradient shift use the unscaled value.
            paint.setStrokeWidth(strokeWidth * 1.3333f);
            shaderDirty = true;
            invalidateSelf();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (shaderDirty) {
            paint.setShader(createShader());
            shaderDirty = false;
        }

        // Insets by half the painted stroke. For bounds 0..100 and a 4-pixel stroke, the oval
        // spans 2..98, so the stroke edges touch but never cross the bounds.
        final float halfStrokeWidth = paint.getStrokeWidth() * 0.5f;
        final RectF rect = ovalRect;
        copyBounds(boundsRect);
        rect.set(boundsRect);
        rect.left += halfStrokeWidth;
        rect.top += halfStrokeWidth;
        rect.right -= halfStrokeWidth;
        rect.bottom -= halfStrokeWidth;

        // Save and restore keep the rotation from leaking into later drawing on the same canvas.
        canvas.save();
        canvas.rotate(rotation, rect.centerX(), rect.centerY());
        canvas.drawOval(rect, paint);
        canvas.restore();
    }

    @Override
    public boolean getPadding(Rect padding) {
        // Uses the unscaled width, rounded: 2.6 gives 3 pixels on every side.
        final int pad = Math.round(strokeWidth);
        padding.set(pad, pad, pad, pad);
        return true;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    public void setTintList(ColorStateList tint) {
        if (tint != null) {
            // Resolves the colour for the current state and falls back to the previous colour. A
            // null tint leaves currentColor at its last value, which starts at 0.
            currentColor = tint.getColorForState(getState(), currentColor);
        }
        tintList = tint;
        shaderDirty = true;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // A width of zero or less reports TRANSPARENT, because nothing visible is stroked.
        return strokeWidth > 0 ? PixelFormat.TRANSLUCENT : PixelFormat.TRANSPARENT;
    }

    final void setRotation(float rotation) {
        if (rotation != this.rotation) {
            this.rotation = rotation;
            invalidateSelf();
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // Only marks the shader stale. The draw that follows the new bounds rebuilds the gradient
        // to the new height.
        shaderDirty = true;
    }

    @Override
    public boolean isStateful() {
        return (tintList != null && tintList.isStateful())
                || super.isStateful();
    }

    @Override
    protected boolean onStateChange(int[] stateSet) {
        if (tintList != null) {
            final int newColor = tintList.getColorForState(stateSet, currentColor);
            if (newColor != currentColor) {
                shaderDirty = true;
                currentColor = newColor;
            }
        }

        if (shaderDirty) {
            invalidateSelf();
        }

        // Returns true whenever the shader is stale, including when an earlier change made it so
        // and not this state change.
        return shaderDirty;
    }

    private Shader createShader() {
        final Rect bounds = boundsRect;
        copyBounds(bounds);

        // The stroke width as a fraction of the height: a width of 4 on a height of 100 gives
        // 0.04.
        float shift = strokeWidth / (float) bounds.height();
        // Six stops. The start colour sits at 0 and midStart at shift, then two stops share 0.5
        // and leave a hard edge at the middle. They are followed by midEnd at 1 - shift and the
        // end colour at 1. Compositing a colour whose alpha was set to 0 over currentColor yields
        // currentColor, so each half fades from its mid colour to the plain tint at the centre
        // line.
        final int[] colors = new int[6];
        colors[0] = ColorUtils.compositeColors(startColor, currentColor);
        colors[1] = ColorUtils.compositeColors(midStartColor, currentColor);
        colors[2] = ColorUtils.compositeColors(ColorUtils.setAlphaComponent(midStartColor, 0),
                currentColor);
        colors[3] = ColorUtils.compositeColors(ColorUtils.setAlphaComponent(midEndColor, 0),
                currentColor);
        colors[4] = ColorUtils.compositeColors(midEndColor, currentColor);
        colors[5] = ColorUtils.compositeColors(endColor, currentColor);
        final float[] positions = {0, shift, 0.5f, 0.5f, 1 - shift, 1};

        // The gradient runs from the top of the bounds to the bottom with a constant x, so it
        // varies only vertically. The rotation applied in draw() turns it together with the oval,
        // and CLAMP repeats the edge colours beyond that range.
        return new LinearGradient(0, bounds.top, 0, bounds.bottom, colors, positions, Shader.TileMode.CLAMP);
    }

}
