/*
 * Static styling helpers shared by preference screens and dialogs, with colours resolved through
 * ThemeColorResolver. They style a row's title and summary, the preference list view, and build
 * the standard Cancel button.
 */
package valnorel;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.voxsun.www.R;

public final class PreferenceStyler {

    private PreferenceStyler() {
    }

    public static void styleTexts(View preferenceView, Resources resources) {
        TextView title = (TextView) preferenceView.findViewById(android.R.id.title);
        TextView summary = (TextView) preferenceView.findViewById(android.R.id.summary);

        // The text appearance is applied before the colour, because setTextAppearance can set a
        // text colour from the style that would otherwise replace it.
        title.setTextAppearance(preferenceView.getContext(), R.style.PreferenceTitleText);
        title.setTextColor(ThemeColorResolver.getInstance().getColorStateList(R.color.preference_texts));

        summary.setTextAppearance(preferenceView.getContext(), R.style.PreferenceSummaryText);
        summary.setTextColor(ThemeColorResolver.getInstance().getColorStateList(R.color.preference_texts));
        // Summaries wrap onto up to eight lines.
        summary.setMaxLines(8);
    }

    public static void styleListView(Context context, ListView listView) {
        // getDimension returns float pixels; each cast truncates the fraction.
        int paddingLeft = (int) context.getResources().getDimension(R.dimen.preference_listview_padding_left);
        int paddingRight = (int) context.getResources().getDimension(R.dimen.preference_listview_padding_right);
        int paddingTop = (int) context.getResources().getDimension(R.dimen.preference_listview_padding_top);
        int paddingBottom = (int) context.getResources().getDimension(R.dimen.preference_listview_padding_bottom);

        listView.setBackgroundColor(ThemeColorResolver.getInstance().getColor(R.color.preference_background));

        Drawable divider = ContextCompat.getDrawable(context, R.drawable.preference_list_divider);
        // The divider drawable is tinted through DrawableTinter before the list uses it.
        DrawableTinter.applyTint(divider, R.drawable.preference_list_divider);

        listView.setDivider(divider);
        // The height is set after setDivider, which resets the divider height to the drawable's
        // intrinsic height.
        listView.setDividerHeight((int) context.getResources().getDimension(R.dimen.preference_list_divider_height));
        listView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    /**
     * Cancel button whose action only dismisses; ColorPreferenceWrapper uses it as the second
     * dialog button.
     */
    public static PreferenceDialog.DialogButton createCancelButton(Context context) {
        String cancel = context.getString(R.string.button_cancel);
        PreferenceDialog.DismissAction cancelAction = new PreferenceDialog.DismissAction();
        return new PreferenceDialog.DialogButton(cancel, cancelAction);
    }

}
