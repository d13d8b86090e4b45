/*
 * A view that measures itself as a square whose side is never below 200 dp converted to pixels.
 */
package valnorel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class SwatchSquareView extends View {
  private final int minSize;

  public SwatchSquareView(Context context, AttributeSet attrs) {
    super(context, attrs);
    minSize = (int)PickerPaints.dpToPx(context, 200);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width = MeasureSpec.getSize(widthMeasureSpec);
    int height = MeasureSpec.getSize(heightMeasureSpec);
    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);

    // A dimension whose mode is UNSPECIFIED is ignored in favor of the other one. Example: bounded
    // 300 x 500 px with minSize 400 gives min 300, which the floor then raises to 400, for a 400 x
    // 400 result.
    int size = minSize;
    if (widthMode == MeasureSpec.UNSPECIFIED) {
      size = height;
    } else if (heightMode == MeasureSpec.UNSPECIFIED) {
      size = width;
    } else {
      size = Math.min(width, height);
    }

    // Square, but never smaller than minSize.
    size = Math.max(size, minSize);
    setMeasuredDimension(size, size);
  }
}
