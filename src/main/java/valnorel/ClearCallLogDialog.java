/*
 * Confirms, then deletes the call history on a background task while a non-cancelable progress
 * dialog is shown. The app's own call log table is cleared every time there is a content resolver.
 * The system call log is also cleared unless the integration preference is turned off. When the
 * task finishes, the progress dialog is dismissed and the owning CallLogActivity is told to
 * refresh, provided that activity is still alive.
 */
package valnorel;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.view.View;

import com.voxsun.www.R;
import com.valnorel.android.calllog.CallLogActivity;

public class ClearCallLogDialog extends BaseDialogFragment {

    public ClearCallLogDialog() {
        tag = "ClearCallLogDialogFragment";
    }

    @Override
    public void onPositiveButton(View view, Dialog dialog) {
        super.onPositiveButton(view, dialog);

        Activity activity = dialog.getOwnerActivity();
        // With no owner activity the resolver stays null, and the background task then deletes
        // nothing.
        final ContentResolver contentResolver = activity != null ? activity.getContentResolver() : null;
        ProgressDialog progressDialog = null;
        if (activity != null) {
            progressDialog = ProgressDialog.show(activity,
                    activity.getString(R.string.clear_call_log_progress_title),
                    "",
                    true,
                    false);
            progressDialog.setOwnerActivity(activity);
        }

        // Copied into a final local so the anonymous task can capture it.
        final ProgressDialog pd = progressDialog;

        final AsyncTask<Void, Void, Void> clearCallLogTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (contentResolver != null) {
                    if (isIntegratedWithNativeCallLog(activity)) {
                        // Runs only when integration is on; the preference defaults to true, so an
                        // unset value also clears the system log.
                        contentResolver.delete(CallLog.Calls.CONTENT_URI, null, null);
                    }
                    contentResolver.delete(CallLogTable.CONTENT_URI, null, null);
                }
                return null;
            }

            @Override
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
            protected void onPostExecute(Void param) {
                if (pd != null) {
                    // The owner is read from the progress dialog after the background work, so the
                    // refresh goes to the activity that showed it.
                    Activity activity = pd.getOwnerActivity();

                    // Skips the UI work if the activity closed during the deletion; isDestroyed
                    // only exists from API 17, hence the version check.
                    if (activity == null
                            || activity.isFinishing()
                            || (VersionCheck.isAtLeastJellyBeanMr1() && activity.isDestroyed())) {
                        return;
                    }

                    if (pd.isShowing()) {
                        pd.dismiss();
                    }

                    ((CallLogActivity) activity).refreshCallLog();
                }
            }
        };

        if (progressDialog != null) {
            progressDialog.show();
        }
        // doInBackground runs off the main thread, and onPostExecute runs afterwards on the main
        // thread.
        clearCallLogTask.execute();
    }

    /**
     * Reads the integration switch from the default shared preferences and treats an unset key as
     * enabled.
     */
    private boolean isIntegratedWithNativeCallLog(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(context.getResources().getString(R.string.pref_key_integrate_with_native_call_log), true);
    }
}
