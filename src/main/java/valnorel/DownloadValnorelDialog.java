/*
 * Shows a download prompt in a custom layout. Its HTML message has clickable links and is tinted
 * with the app's primary color. Both custom buttons close the dialog. The do-not-show button also
 * stores false under show_download_dialog_again in the default shared preferences.
 */
package valnorel;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.voxsun.www.R;

public class DownloadValnorelDialog extends BaseDialogFragment implements View.OnClickListener {

    public DownloadValnorelDialog(Context context) {
        builder().setTitle(context.getString(R.string.download_valnorel_dialog_title_text));
        setLayoutResource(R.layout.download_valnorel_dialog);
        tag = "DownloadValnorelDialogFragment";
    }

    @Override
    public void onViewCreated(View view) {
        TextView title = (TextView) view.findViewById(R.id.alertTitle);
        title.setSingleLine(false);
        // The stock button panel is hidden because the layout has its own OK and do-not-show
        // buttons.
        view.findViewById(R.id.buttonPanel).setVisibility(View.GONE);
        view.findViewById(R.id.messagePanel).setVisibility(View.VISIBLE);

        int color = ContextCompat.getColor(view.getContext(),R.color.primary_color);
        // Masks off the alpha byte and formats the RGB part as six hex digits, so 0xFF3F51B5
        // becomes "#3f51b5" for use inside the HTML.
        String hex = String.format("#%06x", color & 0x00ffffff);
        // The message resource takes that color string as a format argument.
        String message = String.format(view.getContext().getString(R.string.download_valnorel_dialog_message_text), hex);
        TextView messageText = (TextView) view.findViewById(R.id.message);
        messageText.setText(Html.fromHtml(message));
        // Without LinkMovementMethod the links in the HTML text would not respond to taps.
        messageText.setMovementMethod(LinkMovementMethod.getInstance());

        ((Button) view.findViewById(R.id.ok_button)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.do_not_show_button)).setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        Activity activity = ActivityLookup.findActivity(view.getContext());
        switch (view.getId()) {
            case R.id.do_not_show_button:
                // Only this button writes the preference; apply saves it asynchronously.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                editor.putBoolean("show_download_dialog_again", false);
                editor.apply();
                break;
        }

        // Reached for both buttons, so every click closes the dialog.
        dismiss(activity.getFragmentManager());
    }
}
