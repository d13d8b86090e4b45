/*
 * Tells the user the hostname could not be resolved and lets them either use it anyway or decline.
 * Each button maps to one method of HostnameListener, so the caller decides what happens next.
 */
package valnorel;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.voxsun.www.R;

public class HostnameNotResolvedDialog extends BaseDialogFragment {
    /**
     * Both button handlers call it without a null check.
     */
    private final HostnameListener listener;

    public HostnameNotResolvedDialog(Context context, HostnameListener listener) {
        this.listener = listener;
        tag = "HostnameNotResolvedController";
        builder()
                .setMessage(String.valueOf(context.getText(R.string.hostname_wrong_message)))
                .setPositiveButton(String.valueOf(context.getText(R.string.hostname_dialog_button_use_anyway)))
                .setNegativeButton(String.valueOf(context.getText(R.string.hostname_dialog_button_no)));
    }

    @Override
    public void onPositiveButton(View view, Dialog dialog) {
        super.onPositiveButton(view, dialog);
        listener.onUseAnyway();
    }

    @Override
    public void onNegativeButton(View view, Dialog dialog) {
        super.onNegativeButton(view, dialog);
        listener.onDeclined();
    }

    /**
     * One of these two methods is called for each button press.
     */
    public interface HostnameListener {
        void onDeclined();

        void onUseAnyway();
    }
}
