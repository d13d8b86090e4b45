package valnorel;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.voxsun.www.R;

/**
 * Offers to switch the account's transport to TLS when SRTP is turned on over another transport,
 * since SRTP keys are exchanged in the signalling. The listener decides and dismisses the dialog.
 */
public class SrtpDialog extends BaseDialogFragment {

    public interface SrtpDialogListener {
        void onTlsConfirmed(Dialog dialog);

        void onTlsCancelled(Dialog dialog);
    }

    private final SrtpDialogListener listener;

    public SrtpDialog(Activity activity, SrtpDialogListener listener) {
        this.listener = listener;
        tag = "SrtpDialogFragment";
        builder()
                .setMessage(activity.getString(R.string.srtp_dialog_msg))
                .setPositiveButton(activity.getString(R.string.srtp_dialog_positive_button_msg))
                .setNegativeButton(activity.getString(R.string.button_cancel));
    }

    @Override
    public void onPositiveButton(View view, Dialog dialog) {
        listener.onTlsConfirmed(dialog);
    }

    @Override
    public void onNegativeButton(View view, Dialog dialog) {
        listener.onTlsCancelled(dialog);
    }
}
