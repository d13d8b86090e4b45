/*
 * Pairs a slider level's tick TextView with the position ConfirmClickListener uses to build the
 * gold SKU.
 */
package valnorel;

import android.widget.TextView;

public class SliderLabel {
    private int position;
    private TextView textView;

    public int getPosition() {
        return position;
    }

    public TextView getTextView() {
        return textView;
    }
}
