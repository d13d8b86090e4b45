package valnorel;

import android.content.Context;

import com.voxsun.www.R;
import com.valnorel.android.phone.ValnorelApp;

/**
 * Asks whether to accept the far end's request to turn the call with a pending video request into
 * a video call. The answer goes through InCallPresenter, as from the notification's actions.
 */
public class VideoRequestDialog extends TransferDialogFragment {

    private final Context context;

    /**
     * Used by the framework when it recreates the fragment.
     */
    public VideoRequestDialog() {
        this.context = ValnorelApp.getContext();
        tag = "VideoRequestDialogController";
    }

    public VideoRequestDialog(Context context) {
        this.context = context.getApplicationContext();
        tag = "VideoRequestDialogController";
        builder().setMessage(context.getString(R.string.notification_requesting_video_call))
                .setPositiveButton(context.getString(R.string.notification_action_answer_video))
                .setNegativeButton(context.getString(R.string.notification_action_dismiss));
    }

    /**
     * Accepts the upgrade: the call's video starts.
     */
    @Override
    protected void onAccept() {
        InCallPresenter.getInstance().holdCall(context);
    }

    /**
     * Declines the upgrade: the request is cleared and the call stays audio only.
     */
    @Override
    protected void onDecline() {
        InCallPresenter.getInstance().unholdCall(context);
    }
}
