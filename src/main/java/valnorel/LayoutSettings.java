package valnorel;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.text.BidiFormatter;
import android.support.v4.text.TextDirectionHeuristicsCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.voxsun.www.R;

import java.util.Locale;

/**
 * Layout direction and text helpers for the main screens: whether the locale is right-to-left,
 * hiding the soft keyboard, and joining texts with the locale's list delimiter.
 */
public final class LayoutSettings {

    private LayoutSettings() {
    }

    /**
     * True when the default locale is written right to left.
     */
    public static boolean isRtl() {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Hides the soft keyboard shown for the window of the given view.
     */
    public static void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        final InputMethodManager inputMethodManager =
                (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Joins the parts with the list_delimiter string. Each part is wrapped for its own text
     * direction and the whole for the locale's, so a right-to-left name keeps its place in a
     * left-to-right list. For example "Home" and "5 min ago" give "Home, 5 min ago".
     */
    public static CharSequence join(Resources resources, Iterable<CharSequence> parts) {
        final BidiFormatter formatter = BidiFormatter.getInstance();
        final String delimiter = resources.getString(R.string.list_delimiter);
        final StringBuilder joined = new StringBuilder();
        boolean first = true;
        for (CharSequence part : parts) {
            if (!first) {
                joined.append(delimiter);
            }
            first = false;
            joined.append(formatter.unicodeWrap(part.toString(), TextDirectionHeuristicsCompat.FIRSTSTRONG_LTR));
        }
        return formatter.unicodeWrap(joined.toString());
    }
}
