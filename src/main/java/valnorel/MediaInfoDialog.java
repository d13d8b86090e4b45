package valnorel;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.voxsun.www.R;

/**
 * Shows the ZRTP short authentication string (SAS) of a call, to be compared aloud with the far
 * end. Confirming marks the call's media as verified with the engine; rejecting marks it as not
 * verified.
 */
public class MediaInfoDialog extends BaseDialogFragment {

    private final Call call;
    private final TaskExecutor executor = new AsyncExecutor();

    /**
     * Used by the framework when it recreates the fragment; such a dialog has lost its call and
     * closes at once.
     */
    public MediaInfoDialog() {
        this.call = null;
        tag = "MediaInfoDialogFragment";
    }

    public MediaInfoDialog(Call call, Context context, String sas) {
        this.call = call;
        tag = "MediaInfoDialogFragment";
        builder().setTitle(context.getString(R.string.zrtp_sas_title))
                .setMessage(context.getString(R.string.zrtp_sas_message, sas != null ? sas : ""))
                .setPositiveButton(context.getString(R.string.zrtp_sas_confirm))
                .setNegativeButton(context.getString(R.string.zrtp_sas_reject));
    }

    @Override
    public void onStart() {
        super.onStart();
        if (call == null) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onPositiveButton(View view, Dialog dialog) {
        super.onPositiveButton(view, dialog);
        if (call != null) {
            executor.submit(new EnableSecureCallAction(call));
        }
    }

    @Override
    public void onNegativeButton(View view, Dialog dialog) {
        super.onNegativeButton(view, dialog);
        if (call != null) {
            executor.submit(new DisableSecureCallAction(call));
        }
    }
}
