/*
 * Confirmation dialog: the yes and no buttons each run the base class's handling first, then
 * report the user's choice to the listener given at construction.
 */
package valnorel;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.voxsun.www.R;

/**
 * Asks whether to stop the running transport detection and go on without its result.
 */
public class SkipDialog extends BaseDialogFragment {

    public interface SkipDialogListener {
        void onSkipConfirmed();

        void onSkipDeclined();
    }

    /**
     * Must not be null, because both button handlers call it without checking.
     */
    private final SkipDialogListener listener;

    public SkipDialog(Context context, SkipDialogListener listener) {
        this.listener = listener;
        tag = "SkipDetectionDialogFragment";
        builder()
                .setMessage(context.getString(R.string.skip_detection_dialog_message))
                .setPositiveButton(context.getString(R.string.yes))
                .setNegativeButton(context.getString(R.string.plain_no));
    }

    @Override
    public void onPositiveButton(View view, Dialog dialog) {
        super.onPositiveButton(view, dialog);
        // Runs after the base handling, so the listener acts once the base class has dealt with
        // the button.
        listener.onSkipConfirmed();
    }

    @Override
    public void onNegativeButton(View view, Dialog dialog) {
        super.onNegativeButton(view, dialog);
        listener.onSkipDeclined();
    }
}
