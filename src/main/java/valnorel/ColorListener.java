package valnorel;

/**
 * Told by a {@link ColorModel} when its color changes; the listener that made the change is not
 * told.
 */
public interface ColorListener {
    void onColorChanged(ColorModel model);
}
