package valnorel;

import android.content.Context;
import android.text.TextUtils;

import com.voxsun.www.R;

/**
 * Asks whether the call may be transferred as the far end requests (an incoming REFER). Accepting
 * asks the engine for the new call and completes the transfer; declining rejects it.
 */
public class CallTransferRequestDialog extends TransferDialogFragment {

    private final Call call;
    // Both answers end in call list updates that the in-call screen draws, so they run on the
    // main thread that took the button press.
    private final TaskExecutor executor = new DirectExecutor();

    /**
     * Used by the framework when it recreates the fragment; such a prompt has lost its call and
     * closes at once.
     */
    public CallTransferRequestDialog() {
        this.call = null;
        tag = "CallTransferRequestDialogFragment";
    }

    public CallTransferRequestDialog(Call call, Context context) {
        this.call = call;
        tag = "CallTransferRequestDialogFragment";
        builder().setTitle(context.getString(R.string.call_transfer_request_title))
                .setMessage(context.getString(R.string.call_transfer_request_message,
                        getTargetName(call)))
                .setPositiveButton(context.getString(R.string.call_transfer_request_accept))
                .setNegativeButton(context.getString(R.string.call_transfer_request_decline));
    }

    @Override
    public void onStart() {
        super.onStart();
        if (call == null) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    protected void onAccept() {
        if (call != null) {
            executor.submit(new CallStatusAction(call));
        }
    }

    @Override
    protected void onDecline() {
        if (call != null) {
            executor.submit(new CallRejectAction(call));
        }
    }

    /**
     * The transfer target's name, else the call's own name or number.
     */
    private static String getTargetName(Call call) {
        String name = call.getVideoSession().getDisplayName();
        if (TextUtils.isEmpty(name)) {
            name = call.getDisplayName();
        }
        if (TextUtils.isEmpty(name)) {
            name = call.getNumber();
        }
        return name != null ? name : "";
    }
}
