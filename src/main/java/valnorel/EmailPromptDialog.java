/*
 * Fills a feedback prompt from string resources. Its positive button opens a mail app addressed to
 * the feedback address, with a subject naming the app. Only when that app starts are two flags and
 * the send time written through the editor given at construction.
 */
package valnorel;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;

import com.voxsun.www.R;

/**
 * Offers to write the app's makers an e-mail about what to improve. Sending records the time, so
 * the rating prompt comes back only after the usual wait.
 */
public class EmailPromptDialog extends BaseDialogFragment {

    private SharedPreferences.Editor prefsEditor;

    /**
     * The tag is set here so both constructors share it; a dialog built through this one keeps
     * prefsEditor null and records nothing when sending.
     */
    public EmailPromptDialog() {
        tag = "EmailPromptDialogFragment";
    }

    public EmailPromptDialog(Context context, SharedPreferences.Editor prefsEditor) {
        this();
        this.prefsEditor = prefsEditor;
        builder().setTitle(context.getString(R.string.email_prompt_title))
                .setMessage(context.getString(R.string.email_prompt_message))
                .setPositiveButton(context.getString(R.string.email_prompt_send))
                .setNegativeButton(context.getString(R.string.button_cancel));
    }

    @Override
    public void onPositiveButton(View view, Dialog dialog) {
        super.onPositiveButton(view, dialog);
        final Activity activity = getActivity();
        // A detached fragment has no activity to start the mail app from.
        if (activity == null) {
            return;
        }
        final Intent mail = new Intent(Intent.ACTION_SENDTO,
                Uri.parse("mailto:" + activity.getString(R.string.feedback_email_address)));
        mail.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.feedback_email_subject,
                activity.getString(R.string.app_name)));
        try {
            activity.startActivity(mail);
        } catch (ActivityNotFoundException e) {
            // Returning here leaves the preferences unchanged when no app handles the mailto link.
            ToastUtils.showToast(activity, R.string.no_email_app);
            return;
        }
        if (prefsEditor != null) {
            prefsEditor.putBoolean("emailsent", true);
            prefsEditor.putBoolean("second_prompt", true);
            prefsEditor.putLong("dateemailsent", System.currentTimeMillis());
            // apply commits the three values together without blocking the click.
            prefsEditor.apply();
        }
    }
}
