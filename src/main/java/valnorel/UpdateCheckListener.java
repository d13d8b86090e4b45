package valnorel;

import android.app.Activity;

import com.valnorel.android.phone.ValnorelApp;
import com.android.volley.Response;

final class UpdateCheckListener implements Response.Listener
{

    /**
     * Must be set before a response arrives, because it becomes the dialog's context.
     */
    Activity activity;

    @Override
    public void onResponse(Object response)
    {
        // The response must be a StatusResponse. Any other type throws ClassCastException.
        showUpdateIfNewer((StatusResponse) response);
    }

    /**
     * Checks if there is a new update and shows a dialogue to update
     *
     * @param response - a StatusResponse object with relevant information about the latest available version
     */
    public void showUpdateIfNewer(final StatusResponse response)
    {
        ValnorelApp app = ValnorelApp.getInstance();

        // Dots are stripped before comparing, so "5.0.10" becomes "5010".
        if (response.isSuccess()
                && UpdateDialog.isNewerVersion(app.versionName.replace(".", ""), response.getVersion().replace(".", "")))
        {
            new UpdateDialog(activity).show();
            UpdateDialog.setShouldShowUpdate(false);
        }

    }
}
