/*
 * Text dialog whose content is an editable field instead of a plain label. Each time the field or
 * the text changes, updateEditTextLayout copies the current text into the field, applies padding,
 * margins, colour and background, and installs the field as the custom view. PreferenceDialog
 * reads the custom view only in onCreate, so these calls take effect only if made before the
 * dialog is first shown.
 */
package valnorel;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.voxsun.www.R;

public class EditTextPreferenceDialog extends TextPreferenceDialog {

    private EditText editText;

    public EditTextPreferenceDialog(Context context, CharSequence title) {
        super(context, title);
        // Runs after the superclass constructor, which has already installed a TextView as the
        // custom view; the layout step replaces it with this field.
        editText = new EditText(context);

        updateEditTextLayout();
    }

    public void setEditText(EditText editText) {
        // A null field is accepted; the layout step then does nothing and the previous custom view
        // stays.
        this.editText = editText;
        updateEditTextLayout();
    }

    @Override
    public void setText(String text) {
        // The superclass stores the text first, so the refresh below copies the new value into the
        // field.
        super.setText(text);
        updateEditTextLayout();
    }

    private void updateEditTextLayout() {
        if (editText != null) {
            Context context = getContext();
            Resources resources = context.getResources();
            // getDimension returns float pixels; the cast truncates, so 12.75 becomes 12.
            int paddingLeft = (int) resources.getDimension(R.dimen.preference_dialog_edittext_padding_left);
            int paddingRight = (int) resources.getDimension(R.dimen.preference_dialog_edittext_padding_right);
            int paddingTop = (int) resources.getDimension(R.dimen.preference_dialog_edittext_padding_top);
            int paddingBottom = (int) resources.getDimension(R.dimen.preference_dialog_edittext_padding_bottom);

            int marginLeft = (int) resources.getDimension(R.dimen.preference_dialog_edittext_margin_left);
            int marginRight = (int) resources.getDimension(R.dimen.preference_dialog_edittext_margin_right);
            int marginTop = (int) resources.getDimension(R.dimen.preference_dialog_edittext_margin_top);
            int marginBottom = (int) resources.getDimension(R.dimen.preference_dialog_edittext_margin_bottom);

            int textColor = ContextCompat.getColor(context, R.color.preference_dialog_edittext);

            // Overwrites whatever the field holds with the stored text, so setText or setEditText
            // resets any typed input.
            editText.setText(getText());
            editText.setBackgroundResource(R.drawable.preference_edittext_background);
            editText.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            editText.setTextColor(textColor);
            // The field spans the full width and its height wraps its content.
            LinearLayout.LayoutParams editTextLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            editTextLayoutParams.setMargins(marginLeft, marginTop, marginRight, marginBottom);
            editText.setLayoutParams(editTextLayoutParams);
            setCustomView(editText);
        }
    }

}
