/*
 * Warns that the hostname field is empty and offers a single confirm button, which calls the
 * listener's onConfirm.
 */
package valnorel;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.voxsun.www.R;

public class HostnameEmptyDialog extends BaseDialogFragment {
    public interface EmptyHostnameListener {
        void onConfirm();
    }

    /**
     * Must not be null; onPositiveButton calls it without a check.
     */
    private EmptyHostnameListener listener;

    public HostnameEmptyDialog(Context context, EmptyHostnameListener listener) {
        this.listener = listener;
        tag = "HostnameEmptyDialogFragment";
        builder()
                .setMessage(String.valueOf(context.getText(R.string.hostname_empty_dialog_message)))
                .setPositiveButton(String.valueOf(context.getText(R.string.hostname_empty_dialog_positive_button)));
    }

    @Override
    public void onPositiveButton(View view, Dialog dialog) {
        super.onPositiveButton(view, dialog);
        listener.onConfirm();
    }
}
