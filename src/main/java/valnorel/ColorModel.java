package valnorel;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * Models an hue, saturation, value encoded color along with an alpha channel value.
 * Changes to the color provide notifications through a registered {@link ColorListener}
 * and the current value can be accessed in various ways including standard Android
 * {@link Color} formatting.
 */
public class ColorModel {
  private final float[] hsv = { 0, 0, 0 };
  private final List<ColorListener> listeners = new ArrayList<>();
  private int alpha;

  public ColorModel(int initialColor) {
    Color.colorToHSV(initialColor, hsv);
    alpha = Color.alpha(initialColor);
  }

  /**
   * Gets the HSV values associated with this color. Changes to {@code hsv} are not reflected
   * to the holding {@link ColorModel}.
   */
  public void getHsv(float[] hsv) {
    // The caller's array must hold at least three elements.
    hsv[0] = this.hsv[0];
    hsv[1] = this.hsv[1];
    hsv[2] = this.hsv[2];
  }

  /**
   * Gets the 32 bit ARGB color value including the alpha set with {@link #setAlpha(int, ColorListener)}.
   */
  public int getColor() {
    return Color.HSVToColor(alpha, hsv);
  }

  public float getHue() {
    return hsv[0];
  }

  public float getSaturation() {
    return hsv[1];
  }

  public float getValue() {
    return hsv[2];
  }

  public int getAlpha() {
    return alpha;
  }

  public float getValueLuminance() {
    return luminanceForValue(hsv[2]);
  }

  /**
   * Weights each channel with the Rec. 709 luma coefficients, ignoring alpha; result is in [0, 1].
   * Fully saturated green at value 1 gives 0.7152.
   */
  public float luminanceForValue(float value) {
    float[] hsv = new float[] { this.hsv[0], this.hsv[1], value };
    int color = Color.HSVToColor(hsv);
    return (0.2126f*Color.red(color) + 0.7152f*Color.green(color) + 0.0722f*Color.blue(color)) / 255.0f;
  }

  public void addListener(ColorListener listener) {
    listeners.add(listener);
  }

  /**
   * Sets the hue and saturation of this color. If there are any other listeners
   * besides {@code source}, they will be notified
   * @param hue value in degrees [0, 360)
   */
  public void setHueSaturation(float hue, float saturation, ColorListener source) {
    // Not clamped; callers must keep hue within [0, 360).
    hsv[0] = hue;
    hsv[1] = saturation;
    notifyListeners(source);
  }

  public void setValue(float value, ColorListener source) {
    hsv[2] = value;
    notifyListeners(source);
  }

  public void setAlpha(int alpha, ColorListener source) {
    this.alpha = alpha;
    notifyListeners(source);
  }

  /**
   * Replaces alpha as well as hue, saturation and value.
   */
  public void setColor(int color, ColorListener source) {
    Color.colorToHSV(color, hsv);
    this.alpha = Color.alpha(color);
    notifyListeners(source);
  }

  /**
   * Listeners are compared by identity; a null source notifies everyone. A listener added twice is
   * notified twice.
   */
  private void notifyListeners(ColorListener source) {
    for (ColorListener listener : listeners) {
      if (listener != source)
        listener.onColorChanged(this);
    }
  }
}
