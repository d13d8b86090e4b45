/*
 * Hosts the incoming-call answer pad. The fragment inflates a GlowPadWrapper as its whole view and
 * listens to its answer, reject and unhold gestures, passing answer and reject on to the
 * AnswerPresenter taken from InCallPresenter's listener delegate. The presenter calls back through
 * the View2 methods to show or hide the pad and to swap its target set. The base class builds the
 * presenter inside its constructor, so createPresenter runs before this class's own field
 * initializers and may rely only on the InCallPresenter singleton.
 */
package valnorel;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.voxsun.www.R;
import com.valnorel.android.incallui.GlowPadWrapper;

public class AnswerFragment extends BaseCallFragment
        implements GlowPadWrapper.AnswerListener, AnswerPresenter.View2 {

    private Dialog incomingDialog = null;
    private GlowPadWrapper answerPad;
    private ProgressDialog progressDialog = null;

    @Override
    public CallView getCallbacks() {
        // This fragment itself is the view. BaseCallFragment passes it to setModel in
        // onActivityCreated and to release in onDestroyView.
        return getPresenterCallbacks();
    }

    @Override
    public CallPresenter createPresenter() {
        return getPresenter2();
    }

    public AnswerPresenter getPresenter2() {
        return InCallPresenter.getInstance().getListenerDelegate();
    }

    public AnswerPresenter.View2 getPresenterCallbacks() {
        return AnswerFragment.this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout's root must be a GlowPadWrapper or the cast throws ClassCastException.
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        answerPad = (GlowPadWrapper) inflater.inflate(R.layout.answer_fragment, container, false);
        answerPad.setAnswerListener(this);
        return answerPad;
    }

    /**
     * Only a dialog that is currently showing is dismissed, and each dismissal also nulls its
     * field.
     */
    public void dismissDialogs() {
        if (isIncomingDialogShowing()) {
            dismissIncomingDialog();
        }
        if (isProgressDialogShowing()) {
            dismissProgressDialog();
        }
    }

    /**
     * A dialog counts as showing as soon as its field is non-null. dismissDialogs clears a field
     * only for a dialog whose isShowing is true, so a non-null dialog that is not showing keeps
     * this returning true.
     */
    public boolean isDialogShowing() {
        return incomingDialog != null || progressDialog != null;
    }

    @Override
    public void setPadVisible(boolean visible) {
        // answerPad is assigned in onCreateView, so calling this before the view exists throws
        // NullPointerException.
        if (visible) {
            answerPad.show();
        } else {
            answerPad.hide();
        }
    }

    @Override
    public void showTargets(int targetType) {
        int targetResourceId;
        int targetDescriptionsResourceId;
        int directionDescriptionsResourceId;
        int targetDrawablesResourceId;

        // Type 4, which AnswerPresenter.attachVideoCall passes, selects the video-request target
        // set. Every other value falls back to the audio set without an SMS target.
        switch (targetType) {
            case 4:
                targetResourceId = R.array.incoming_call_widget_video_request_targets;
                targetDescriptionsResourceId =
                        R.array.incoming_call_widget_video_request_target_descriptions;
                directionDescriptionsResourceId =
                        R.array.incoming_call_widget_video_request_target_direction_descriptions;
                targetDrawablesResourceId = R.drawable.ic_incall_video_handle;
                break;
            default:
                targetResourceId = R.array.incoming_call_widget_audio_without_sms_targets;
                targetDescriptionsResourceId =
                        R.array.incoming_call_widget_audio_without_sms_target_descriptions;
                directionDescriptionsResourceId =
                        R.array.incoming_call_widget_audio_without_sms_direction_descriptions;
                targetDrawablesResourceId = R.drawable.ic_incall_audio_handle;
                break;
        }

        // If the target resource changed in any way then update the pad
        if (targetResourceId != answerPad.getTargetResourceId()) {
            // Only the target array id is compared, so the four resources are swapped as one set,
            // and the pad is then reset so the new targets take effect.
            answerPad.setTargetResources(targetResourceId);
            answerPad.setTargetDescriptionsResourceId(targetDescriptionsResourceId);
            answerPad.setDirectionDescriptionsResourceId(directionDescriptionsResourceId);
            answerPad.setHandleDrawable(targetDrawablesResourceId);
            answerPad.reset(false);
        }
    }

    /**
     * The cast holds because createPresenter supplies an AnswerPresenter.
     */
    @Override
    public void answerAudioCall(Context context) {
        ((AnswerPresenter) getPresenter()).answerAudioCall(context);
    }

    @Override
    public void answerVideoCall(Context context) {
        ((AnswerPresenter) getPresenter()).answerVideoCall(context);
    }

    @Override
    public void startInCallActivity(Context context) {
        // Unlike the answer paths, this goes straight to InCallPresenter.unholdCall instead of
        // through the presenter.
        InCallPresenter.getInstance().unholdCall(context);
    }

    @Override
    public void onRejectCall() {
        ((AnswerPresenter) getPresenter()).onRejectCall();
    }

    private boolean isIncomingDialogShowing() {
        return incomingDialog != null && incomingDialog.isShowing();
    }

    private void dismissIncomingDialog() {
        if (incomingDialog != null) {
            incomingDialog.dismiss();
            incomingDialog = null;
        }
    }

    private boolean isProgressDialogShowing() {
        return progressDialog != null && progressDialog.isShowing();
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

}
