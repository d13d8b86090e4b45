/*
 * Two-part description text: toString joins the non-empty primary and secondary parts with a
 * newline. The secondary part comes from the attribute at index 0 of Styleable.PreferenceWrapper,
 * and the primary part is set later.
 */
package valnorel;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;

public class PreferenceDescription {

    private String primaryText;
    private String secondaryText;

    public PreferenceDescription() {
        setSecondaryText("");
    }

    public PreferenceDescription(Context context, AttributeSet attrs) {
        // The styled attributes are read once and recycled in the finally block, even if reading
        // fails.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, Styleable.PreferenceWrapper, 0, 0);

        String secondaryText = "";
        try {
            // getString returns null for an unset attribute; toString treats null like an empty
            // string through TextUtils.isEmpty.
            secondaryText = typedArray.getString(0);
        } finally {
            typedArray.recycle();
        }
        setSecondaryText(secondaryText);
    }

    public void setPrimaryText(String text) {
        this.primaryText = text;
    }

    @Override
    public String toString() {
        StringBuilder description = new StringBuilder();
        // For example, primary "A" and secondary "B" give "A\nB"; an empty primary with "B" gives
        // "\nB", with a leading newline.
        if (!TextUtils.isEmpty(primaryText)) {
            description.append(primaryText);
        }
        if (!TextUtils.isEmpty(secondaryText)) {
            description.append("\n").append(secondaryText);
        }
        return description.toString();
    }

    /**
     * Also clears the primary text, so setPrimaryText only has an effect after this; both
     * constructors call it, so primary starts as "".
     */
    private void setSecondaryText(String text) {
        this.secondaryText = text;
        this.primaryText = "";
    }

    public interface DialogConfirmCallback {
        void onConfirm();
    }

}
