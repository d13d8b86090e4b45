package valnorel;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.voxsun.www.R;

/**
 * Asked after the user said the app could be better: would they tell us what to improve? Yes
 * leads to the e-mail prompt; no thanks stops the rating prompts.
 */
public class RatePromptDialog extends BaseDialogFragment {

    private SharedPreferences.Editor prefsEditor;

    public RatePromptDialog() {
        tag = "RatePromptDialogFragment";
    }

    public RatePromptDialog(Context context, SharedPreferences.Editor prefsEditor) {
        this();
        this.prefsEditor = prefsEditor;
        builder().setTitle(context.getString(R.string.rate_prompt_title))
                .setMessage(context.getString(R.string.rate_prompt_message))
                .setPositiveButton(context.getString(R.string.rate_prompt_feedback))
                .setNegativeButton(context.getString(R.string.button_no_thanks));
    }

    @Override
    public void onPositiveButton(View view, Dialog dialog) {
        super.onPositiveButton(view, dialog);
        final Activity activity = getActivity();
        if (activity != null) {
            AppRater.showEmailPrompt(activity, prefsEditor);
        }
    }

    @Override
    public void onNegativeButton(View view, Dialog dialog) {
        super.onNegativeButton(view, dialog);
        if (prefsEditor != null) {
            prefsEditor.putBoolean("dontshowagain", true);
            prefsEditor.apply();
        }
    }
}
