/*
 * Shows a provider-config error with the stored tag and detail by posting it to the main looper of
 * the task's activity, so run may be called from any thread.
 */
package valnorel;

import android.os.Handler;

class ProviderLoadTaskRunnable implements Runnable {
    ProviderLoadTask task;
    String tag;
    String detail;

    public void run() {
        Handler handler = new Handler(task.mActivity.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                AppUtils.showQrParseError("GetProviderConfig", tag, detail);
            }
        });
    }
}
