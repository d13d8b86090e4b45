package valnorel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;

/**
 * Hue and saturation slider of the colour picker: the position runs through the full-saturation hues
 * at the colour's own value, and moving it gives the observed {@link ColorModel} that hue at full
 * saturation, so a grey becomes a colour.
 */
public class HueSatSliderView extends ColorSliderView implements ColorListener {
  private ColorModel colorModel;

  public HueSatSliderView(Context context, AttributeSet attributes) {
    super(context, attributes);
  }

  public void observeColor(ColorModel colorModel) {
    this.colorModel = colorModel;
    colorModel.addListener(this);
  }

  @Override
  public void onColorChanged(ColorModel model) {
    setPos(model.getHue() / 360f);
    updateGradient();
    invalidate();
  }

  @Override
  public Bitmap createGradientBitmap(int width, int height) {
    int[] colors = new int[width];
    for (int x = 0; x < width; x++) {
      colors[x] = Color.HSVToColor(new float[] { hueAt(x / (float) width), 1f, colorModel.getValue() });
    }
    return Bitmap.createBitmap(colors, width, 1, Bitmap.Config.ARGB_8888);
  }

  @Override
  public void onPositionChanged(float position) {
    colorModel.setHueSaturation(hueAt(position), 1f, this);
  }

  /**
   * The indicator is black on a light colour and white on a dark one.
   */
  @Override
  public int colorAt(float position) {
    return colorModel.getValueLuminance() > 0.5f ? Color.BLACK : Color.WHITE;
  }

  private float hueAt(float position) {
    // The model takes hues in [0, 360), so the right end wraps round to 0.
    return (position * 360f) % 360f;
  }
}
