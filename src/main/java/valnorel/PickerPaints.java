/*
 * Static factories for the color slider's drawing tools: a gray 1.5 dp antialiased stroke, a fill
 * that tiles the checker drawable, and a 7 dp circle path for the indicator. Each size is
 * converted from dp to pixels with the context's display metrics.
 */
package valnorel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.TypedValue;

/**
 * Factories for creating {@link Paint} objects.
 */
public class PickerPaints {

  /**
   * Package-private constructor; every member is static.
   */
  PickerPaints() {}

  public static Paint createStrokePaint(Context context) {
    Paint paint = new Paint();
    paint.setColor(0xFF808080);
    paint.setStrokeWidth(dpToPx(context, 1.5f));
    paint.setStyle(Paint.Style.STROKE);
    paint.setAntiAlias(true);
    return paint;
  }

  public static Paint createCheckerPaint(Context context) {
    Paint paint = new Paint();
    Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), ResourceIds.Drawable2.checker_background);
    // REPEAT in both directions tiles the checker bitmap across any area the paint fills.
    paint.setShader(new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
    paint.setStrokeWidth(dpToPx(context, 1.5f));
    paint.setStyle(Paint.Style.FILL);
    paint.setAntiAlias(true);
    return paint;
  }

  public static Path createCirclePath(Context context) {
    float radius = dpToPx(context, 7);
    Path path = new Path();
    // Centred at the origin, so callers translate the canvas to the indicator position before
    // drawing.
    path.addCircle(0, 0, radius, Path.Direction.CW);
    return path;
  }

  public static float dpToPx(Context context, float dp) {
    // Example: at a density of 2, 1.5 dp becomes 3 px and a 7 dp radius becomes 14 px.
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
  }
}
