/*
 * Confirms a gold tier choice: maps the slider's current progress to its label, builds that
 * level's SKU, hands the SKU to the listener, then dismisses the dialog.
 */
package valnorel;

import android.view.View;

class ConfirmClickListener implements View.OnClickListener {
    GoldSliderDialog.SkuSelectListener listener;
    GoldSliderDialog dialog;

    @Override
    public void onClick(View v) {
        int progress = dialog.seekBar.getProgress();
        SliderLabel level = dialog.levels.get(progress);
        int productId = level.getPosition();
        String sku = dialog.getSkuForLevel(productId);
        listener.onSkuSelected(sku);
        dialog.dismiss();
    }
}
