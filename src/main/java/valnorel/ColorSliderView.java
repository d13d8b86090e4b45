package valnorel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Provides a base class for a "slider view": a view controlling a color value by providing a slider.
 * This class takes care of measurement and event handling for slider views.
 */
public abstract class ColorSliderView extends View {
  private final Rect bounds = new Rect();
  private final Paint checkerPaint;
  private final Paint strokePaint;
  private final Paint indicatorPaint;
  private final Path indicatorPath;
  private final Path borderPath;

  private Bitmap gradientBitmap;
  private int width;
  private int height;
  private float position;

  public ColorSliderView(Context context, AttributeSet attributes) {
    super(context, attributes);
    this.checkerPaint = PickerPaints.createCheckerPaint(context);
    this.strokePaint = PickerPaints.createStrokePaint(context);
    this.indicatorPaint = PickerPaints.createStrokePaint(context);
    this.indicatorPath = PickerPaints.createCirclePath(context);
    this.borderPath = new Path();
  }

  @Override
  protected void onSizeChanged(int width, int height, int oldw, int oldh) {
    this.width = width;
    this.height = height;
    this.bounds.set(0, 0, width, height);
    // Insetting by half the stroke keeps the whole border inside the view: a 3 px stroke on 100x40
    // gives a rect from 1.5,1.5 to 98.5,38.5.
    float halfStrokeWidth = strokePaint.getStrokeWidth() / 2f;
    borderPath.reset();
    RectF clipRect = new RectF(halfStrokeWidth, halfStrokeWidth, width - halfStrokeWidth, height - halfStrokeWidth);
    borderPath.addRect(clipRect, Path.Direction.CW);

    updateGradient();
  }

  /**
   * Sets the indicator position for this slider and updates the indicator color accordingly.
   */
  protected void setPos(float position) {
    this.position = position;
    updateIndicatorColor();
  }

  protected void updateGradient() {
    // Skipped until the view has a size; onSizeChanged calls this again once it does.
    if (width > 0 && height > 0) {
      gradientBitmap = createGradientBitmap(width, height);
      updateIndicatorColor();
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
      case MotionEvent.ACTION_MOVE:
        position = positionFromTouch(event.getX(), event.getY());
        updateIndicatorColor();
        onPositionChanged(position);
        invalidate();
        // Keeps scrolling parents from taking over the gesture while the slider is dragged.
        getParent().requestDisallowInterceptTouchEvent(true);
        // Consuming ACTION_DOWN is what makes the following ACTION_MOVE events arrive.
        return true;
      default:
        return super.onTouchEvent(event);
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    // Checker pattern goes first so transparent parts of the gradient show it; the border stroke
    // is drawn on top.
    canvas.drawPath(borderPath, checkerPaint);
    canvas.drawBitmap(gradientBitmap, null, bounds, null);
    canvas.drawPath(borderPath, strokePaint);

    // Save and restore keep the indicator translation from affecting later drawing.
    canvas.save(Canvas.MATRIX_SAVE_FLAG);
    if (isVertical()) {
      canvas.translate(width * position, height / 2);
    } else {
      canvas.translate(width / 2, height * (1.0f - position));
    }
    canvas.drawPath(indicatorPath, indicatorPaint);
    canvas.restore();
  }

  /**
   * Creates a gradient bitmap for this slider to use while drawing. Width and height specify the size
   * of the area where the gradient will be applied.
   */
  public abstract Bitmap createGradientBitmap(int width, int height);

  /**
   * Hook to notify subclass of position changes.
   * @param position position value in [0, 1]
   */
  public abstract void onPositionChanged(float position);

  /**
   * Returns the current color for the specified position.
   * @param position position value in [0, 1]
   * @return color value
   */
  public abstract int colorAt(float position);

  private boolean isVertical() {
    return width > height;
  }

  private float positionFromTouch(float touchX, float touchY) {
    // When wider than tall, position grows left to right; otherwise it grows bottom to top. Height
    // 200 with touchY 50 gives 0.75. Clamped to [0, 1].
    float position = isVertical() ? (touchX / width) : 1.0f - (touchY / height);
    return Math.max(0.0f, Math.min(1.0f, position));
  }

  private void updateIndicatorColor() {
    indicatorPaint.setColor(colorAt(position));
  }
}
