package valnorel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;

/**
 * Alpha slider of the colour picker, from transparent on the left to opaque on the right, on the
 * observed {@link ColorModel}.
 */
public class AlphaSliderView extends ColorSliderView implements ColorListener {
  private final float[] hsv = new float[3];
  private ColorModel colorModel;

  public AlphaSliderView(Context context, AttributeSet attributes) {
    super(context, attributes);
  }

  public void observeColor(ColorModel colorModel) {
    this.colorModel = colorModel;
    colorModel.addListener(this);
  }

  @Override
  public void onColorChanged(ColorModel model) {
    setPos(model.getAlpha() / 255f);
    updateGradient();
    invalidate();
  }

  @Override
  public Bitmap createGradientBitmap(int width, int height) {
    colorModel.getHsv(hsv);
    int[] colors = new int[width];
    for (int x = 0; x < width; x++) {
      colors[x] = Color.HSVToColor(Math.round(255 * x / (float) width), hsv);
    }
    return Bitmap.createBitmap(colors, width, 1, Bitmap.Config.ARGB_8888);
  }

  @Override
  public void onPositionChanged(float position) {
    colorModel.setAlpha(Math.round(position * 255), this);
  }

  /**
   * The indicator is black on a light colour and white on a dark one.
   */
  @Override
  public int colorAt(float position) {
    return colorModel.getValueLuminance() > 0.5f ? Color.BLACK : Color.WHITE;
  }
}
