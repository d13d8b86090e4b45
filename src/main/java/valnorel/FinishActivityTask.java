/*
 * Routes a dialog cancel, a dialog button click or a scheduled run to a single finish call on the
 * given activity, so one object can close it from a dialog or from a scheduler.
 */
package valnorel;

import android.app.Activity;
import android.content.DialogInterface;

public final class FinishActivityTask implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener, Runnable {
    private final Activity activity;

    public FinishActivityTask(Activity activity) {
        this.activity = activity;
    }

    @Override // android.content.DialogInterface.OnCancelListener
    public void onCancel(DialogInterface dialogInterface) {
        run();
    }

    @Override // java.lang.Runnable
    public void run() {
        // Runs on whatever thread invokes it; when scheduled by IdleFinishScheduler, that is the
        // scheduler's worker thread.
        this.activity.finish();
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialogInterface, int i) {
        run();
    }
}
