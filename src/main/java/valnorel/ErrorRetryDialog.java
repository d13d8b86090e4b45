package valnorel;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.voxsun.www.R;

/**
 * Tells that the provider's configuration could not be fetched and offers to try again. The
 * dialog is not cancelable, so one of the two answers always reaches the listener.
 */
public class ErrorRetryDialog extends BaseDialogFragment {

    public interface ErrorRetryListener {
        void onRetryRequested();

        void onDismissRequested();
    }

    private final ErrorRetryListener listener;

    public ErrorRetryDialog(Context context, ErrorRetryListener listener) {
        this.listener = listener;
        tag = "ErrorRetryDialogFragment";
        setCancelable(false);
        builder()
                .setMessage(context.getString(R.string.provider_configuration_error_message))
                .setPositiveButton(context.getString(R.string.retry))
                .setNegativeButton(context.getString(R.string.button_cancel));
    }

    @Override
    public void onPositiveButton(View view, Dialog dialog) {
        super.onPositiveButton(view, dialog);
        listener.onRetryRequested();
    }

    @Override
    public void onNegativeButton(View view, Dialog dialog) {
        super.onNegativeButton(view, dialog);
        listener.onDismissRequested();
    }
}
