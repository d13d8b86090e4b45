/*
 * Dialog with a seek bar whose progress snaps to the keys of levels, each key mapping to a tick
 * label that turns the selected color while chosen. Tapping a label moves the bar to that label's
 * key, which snaps and highlights just as a drag does. ConfirmClickListener later reads the
 * snapped progress and turns it into a gold SKU through getSkuForLevel. Backing out of the dialog
 * releases the billing purchase lock.
 */
package valnorel;

import android.app.Dialog;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Map;
import java.util.Set;

public class GoldSliderDialog extends Dialog implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private int normalColor;
    private int selectedColor;

    SeekBar seekBar;
    Map<Integer, SliderLabel> levels;
    private TextView tickLabelE;
    private TextView tickLabelD;
    private TextView tickLabelC;
    private TextView tickLabelB;
    private TextView tickLabelA;

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
        int level = findLevel(progress);
        this.seekBar.setProgress(level);
        resetLabelColors();
        // Colors are reset first so only the snapped level's label stays highlighted.
        levels.get(level).getTextView().setTextColor(selectedColor);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onBackPressed() {
        InAppBillingHelper.setPurchaseLocked(false);
        super.onBackPressed();
    }

    /**
     * For example, level 10 gives "valnorel_gold_10", which matches an entry from
     * ProductId.getProductSkus.
     */
    final String getSkuForLevel(int sliderLevel) {
        return ProductId.VALNOREL_GOLD.getName() + "_" + sliderLevel;
    }

    private void resetLabelColors() {
        for (SliderLabel label : levels.values()) {
            label.getTextView().setTextColor(normalColor);
        }
    }

    /**
     * Walks the keys in the map's iteration order and returns the first key at or above progress,
     * else the last key, or 5 when there are no keys. For keys 2, 5, 10, 20, 50 in that order,
     * progress 7 gives 10 and progress 60 gives 50.
     */
    private int findLevel(int progress) {
        int target = 5;
        Set<Integer> levelKeys = levels.keySet();
        for (Integer currentLevel : levelKeys) {
            target = currentLevel;
            if (progress <= target)
                break;
        }
        return target;
    }

    @Override
    public void onClick(View v) {
        for (Map.Entry<Integer, SliderLabel> label : levels.entrySet()) {
            if (label.getValue().getTextView().equals(v)) {
                // Setting the progress fires onProgressChanged, which does the snapping and
                // highlighting.
                seekBar.setProgress(label.getKey());
            }
        }
    }

    protected GoldSliderDialog() {
        super(null);
    }

    public interface SkuSelectListener {
        void onSkuSelected(String sku);
    }
}
