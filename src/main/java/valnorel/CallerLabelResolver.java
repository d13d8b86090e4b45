/*
 * Picks the text shown for a caller in order: a presentation label first, then an empty string
 * when there is no number, then the fallback label, and finally the number itself.
 */
package valnorel;

import android.content.res.Resources;
import android.text.TextUtils;

import com.voxsun.www.R;

public class CallerLabelResolver {
    private final Resources resources;

    public CallerLabelResolver(final Resources resources) {
        super();
        this.resources = resources;
    }

    /**
     * Example: presentation 2 gives the private string whatever the number; presentation 1 with
     * number 555 and no fallback gives 555.
     */
    public CharSequence resolve(final CharSequence number, final int presentation, final CharSequence fallbackLabel) {
        final CharSequence presentationLabel = this.getPresentationLabel(presentation);
        CharSequence label;
        if (!TextUtils.isEmpty(presentationLabel)) {
            label = presentationLabel;
        } else if (TextUtils.isEmpty(number)) {
            label = "";
        } else if (!TextUtils.isEmpty(fallbackLabel)) {
            label = fallbackLabel;
        } else {
            label = number;
        }
        return label;
    }

    private CharSequence getPresentationLabel(final int presentation) {
        final CharSequence label;
        // Only 2, 3 and 4 map to strings; any other value gives an empty label, so resolve falls
        // through to the number.
        if (presentation == 3) {
            label = this.resources.getString(R.string.unknown);
        } else if (presentation == 2) {
            label = this.resources.getString(R.string.private_num);
        } else if (presentation == 4) {
            label = this.resources.getString(R.string.payphone);
        } else {
            label = "";
        }
        return label;
    }
}
