/*
 * Preference dialog whose custom view is a padded, styled TextView. setText updates both the view
 * and a stored copy, which getText returns; subclasses can replace the custom view afterwards.
 */
package valnorel;

import android.content.Context;
import android.content.res.Resources;
import android.widget.TextView;

import com.voxsun.www.R;

public class TextPreferenceDialog extends PreferenceDialog {

    /**
     * Stays null until setText is called.
     */
    private String text;
    private TextView textView;

    public TextPreferenceDialog(Context context) {
        super(context);
        initViews(context);
    }

    public TextPreferenceDialog(Context context, CharSequence title) {
        super(context, title);
        initViews(context);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        textView.setText(text);
        this.text = text;
    }

    private void initViews(Context context) {
        Resources resources = context.getResources();

        // getDimension returns float pixels; each cast truncates the fraction.
        int paddingLeft = (int) resources.getDimension(R.dimen.preference_dialog_text_padding_left);
        int paddingRight = (int) resources.getDimension(R.dimen.preference_dialog_text_padding_right);
        int paddingTop = (int) resources.getDimension(R.dimen.preference_dialog_text_padding_top);
        int paddingBottom = (int) resources.getDimension(R.dimen.preference_dialog_text_padding_bottom);

        textView = new TextView(context);
        textView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        textView.setTextAppearance(context, R.style.TextPreferenceDialogStyle);

        // Installed as the custom view here; a subclass can replace it, as
        // EditTextPreferenceDialog does with its edit field.
        setCustomView(textView);
    }

}
