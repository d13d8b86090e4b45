package valnorel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;

/**
 * Value (brightness) slider of the colour picker, from black on the left to the full colour on the
 * right, on the observed {@link ColorModel}.
 */
public class ValueSliderView extends ColorSliderView implements ColorListener {
  private ColorModel colorModel;

  public ValueSliderView(Context context, AttributeSet attributes) {
    super(context, attributes);
  }

  public void observeColor(ColorModel colorModel) {
    this.colorModel = colorModel;
    colorModel.addListener(this);
  }

  @Override
  public void onColorChanged(ColorModel model) {
    setPos(model.getValue());
    updateGradient();
    invalidate();
  }

  @Override
  public Bitmap createGradientBitmap(int width, int height) {
    int[] colors = new int[width];
    for (int x = 0; x < width; x++) {
      colors[x] = Color.HSVToColor(new float[] { colorModel.getHue(), colorModel.getSaturation(), x / (float) width });
    }
    return Bitmap.createBitmap(colors, width, 1, Bitmap.Config.ARGB_8888);
  }

  @Override
  public void onPositionChanged(float position) {
    colorModel.setValue(position, this);
  }

  /**
   * The indicator is black where the colour at that value is light and white where it is dark.
   */
  @Override
  public int colorAt(float position) {
    return colorModel.luminanceForValue(position) > 0.5f ? Color.BLACK : Color.WHITE;
  }
}
