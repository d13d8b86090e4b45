package valnorel;

import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Supports hex-formatted color input for a {@link EditText} value and updates a {@link ColorModel} when new
 * hex colors are entered.
 */
class HexColorInput {
  /**
   * Filters are matched against these arrays by reference in isAlphaEnabled, so these exact
   * instances must be installed, never copies.
   */
  private static InputFilter[] hexInputFilters = new InputFilter[] { new HexInputFilter() };
  private static InputFilter[] eightCharFilters = new InputFilter[] { new InputFilter.LengthFilter(8) };

  /**
   * Keeps the field and the model in sync both ways; the watcher passes itself as the source so
   * the model does not echo changes back to it.
   */
  public static void bind(final EditText editText, final ColorModel colorModel) {
    class HexWatcher implements TextWatcher, ColorListener {
      @Override
      public void onColorChanged(ColorModel model) {
        String hexColor = formatHex(model.getColor());
        // Detached while writing, so setText does not fire onTextChanged and push the same color
        // back to the model, notifying every other listener again.
        editText.removeTextChangedListener(this);
        editText.setText(hexColor);
        editText.addTextChangedListener(this);
      }

      private String formatHex(int color) {
        return isAlphaEnabled() ?
            String.format("%06x", (0xFFFFFFFF & color) & 0x00FFFFFF) :
                String.format("%08x", 0xFFFFFFFF & color);
      }

      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        try {
          // Masking keeps the low 32 bits, so up to eight hex digits map straight to ARGB:
          // "80ff0000" gives 0x80FF0000.
          int color = (int)(Long.parseLong(s.toString(), 16) & 0xFFFFFFFF);
          if (isAlphaEnabled())
            color |= 0xFF000000;
          colorModel.setColor(color, this);
        } catch (NumberFormatException e) {
          colorModel.setColor(0, this);
        }
      }
      @Override public void afterTextChanged(Editable s) {}

      private boolean isAlphaEnabled() {
        return editText.getFilters() == hexInputFilters;
      }
    }

    HexWatcher watcher = new HexWatcher();
    editText.addTextChangedListener(watcher);
    colorModel.addListener(watcher);

    // Runs after the watcher is registered, so re-setting the text also parses the current
    // contents into the model.
    setAlphaEnabled(editText, true);
  }

  /**
   * Allows alpha input in hex format if <code>enabled</code> is true.
   */
  public static void setAlphaEnabled(EditText editText, boolean enabled) {
    // When enabled, only the eight-character cap applies; otherwise HexInputFilter limits input to
    // six characters.
    editText.setFilters(enabled ? eightCharFilters : hexInputFilters);
    // Force adjustment of current contents to new length requirements.
    editText.setText(editText.getText());
  }

  static class HexInputFilter implements InputFilter {
    private final InputFilter lengthFilter = new InputFilter.LengthFilter(6);

    private HexInputFilter() {}

    /**
     * When an eight-digit value replaces the whole text, drops its two alpha digits;
     * otherwise limits the input to six characters.
     */
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
      if (end - start == 8 && dend - dstart == dest.length()) {
        return source.subSequence(2, 8);
      } else {
        return lengthFilter.filter(source, start, end, dest, dstart, dend);
      }
    }
  }
}
