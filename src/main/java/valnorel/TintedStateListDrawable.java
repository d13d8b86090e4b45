/*
 * A StateListDrawable that, each time its state is read, applies the tint color for that state to
 * the current child with MULTIPLY.
 */
package valnorel;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.NonNull;

public class TintedStateListDrawable extends StateListDrawable {
    private ColorStateList tint;

    public TintedStateListDrawable(ColorStateList tint) {
        super();
        this.tint = tint;
    }

    @Override
    @NonNull
    public int[] getState() {
        if (tint != null) {
            // The default 0 is transparent, so under MULTIPLY a state the tint list does not cover
            // makes the child fully transparent.
            final int colorForState = tint.getColorForState(super.getState(), 0);
            if (getCurrent() != null) {
                getCurrent().setColorFilter(colorForState, PorterDuff.Mode.MULTIPLY);
            }
        }
        return super.getState();
    }
}
