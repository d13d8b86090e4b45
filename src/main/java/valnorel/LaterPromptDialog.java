/*
 * Shows the rate-the-app prompt and records the answer through the preferences editor it was
 * given. Rate now opens the app's store listing through a market: URI when an installed app can
 * handle it, or shows a toast when none can. It then sets dontshowagain and clears laterPressed.
 * Later sets laterPressed and stores the current time in milliseconds under timelaterinitalized. A
 * dialog made with the no-argument constructor, as the framework does when it recreates one, has
 * no editor, so its buttons save nothing.
 */
package valnorel;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;

import com.voxsun.www.R;

/**
 * Asks a happy user to rate the app in the store now or later. Rate now opens the app's store
 * page and ends the prompts; later asks again after a week.
 */
public class LaterPromptDialog extends BaseDialogFragment {

    /**
     * Null unless the two-argument constructor ran, so each handler checks it before writing.
     */
    private SharedPreferences.Editor prefsEditor;

    public LaterPromptDialog() {
        tag = "LaterPromptDialogFragment";
    }

    public LaterPromptDialog(Context context, SharedPreferences.Editor prefsEditor) {
        this();
        this.prefsEditor = prefsEditor;
        builder().setTitle(context.getString(R.string.later_prompt_title, context.getString(R.string.app_name)))
                .setMessage(context.getString(R.string.later_prompt_message))
                .setPositiveButton(context.getString(R.string.later_prompt_rate_now))
                .setNegativeButton(context.getString(R.string.later_prompt_later));
    }

    @Override
    public void onPositiveButton(View view, Dialog dialog) {
        super.onPositiveButton(view, dialog);
        final Activity activity = getActivity();
        if (activity != null) {
            final Intent store = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + activity.getPackageName()));
            // resolveActivity returns null when no installed app handles the market: URI;
            // startActivity would then throw ActivityNotFoundException.
            if (store.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(store);
            } else {
                ToastUtils.showToast(activity, R.string.can_not_access_google_play_store);
            }
        }
        if (prefsEditor != null) {
            prefsEditor.putBoolean("dontshowagain", true);
            prefsEditor.putBoolean("laterPressed", false);
            // apply updates the preferences in memory at once and writes them to disk in the
            // background, so the click handler does not block.
            prefsEditor.apply();
        }
    }

    @Override
    public void onNegativeButton(View view, Dialog dialog) {
        super.onNegativeButton(view, dialog);
        if (prefsEditor != null) {
            prefsEditor.putBoolean("laterPressed", true);
            prefsEditor.putLong("timelaterinitalized", System.currentTimeMillis());
            prefsEditor.apply();
        }
    }
}
