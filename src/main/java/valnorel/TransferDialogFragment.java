package valnorel;

import android.app.Dialog;
import android.view.View;

/**
 * A yes/no prompt about a request from the far end of a call, such as a transfer or a video
 * upgrade. The positive button accepts the request and the negative one declines it; closing the
 * prompt any other way leaves the request unanswered.
 */
public abstract class TransferDialogFragment extends BaseDialogFragment {

    @Override
    public void onPositiveButton(View view, Dialog dialog) {
        super.onPositiveButton(view, dialog);
        onAccept();
    }

    @Override
    public void onNegativeButton(View view, Dialog dialog) {
        super.onNegativeButton(view, dialog);
        onDecline();
    }

    /**
     * Sends the acceptance of the request.
     */
    protected abstract void onAccept();

    /**
     * Sends the refusal of the request.
     */
    protected abstract void onDecline();
}
