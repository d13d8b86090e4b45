/*
 * Abstract presenter that connects a CallListView to InCallPresenter events. setModel and
 * onRelease forward to attach and detach, which register and unregister this object as both a
 * call-state listener and a call listener. init stores the context and calls populate. Events act
 * only while the view reports itself visible. A waterfall state of 3 with a conference primary
 * call repopulates the list; every other list change and every call update hides it through
 * showCallList(false).
 */
package valnorel;

import android.content.Context;

import java.util.Collection;

public abstract class CallListPresenter extends CallPresenter
        implements InCallPresenter.CallStateListener,
        InCallPresenter.CallListener {

    protected Context context;

    public CallListPresenter() {
    }

    @Override
    public void onRelease(CallView view) {
        this.detach((CallListView) view);
    }

    @Override
    public void setModel(CallView view) {
        this.attach((CallListView) view);
    }

    public void attach(CallListView view) {
        // Calls the superclass method directly. Calling this.setModel here would loop back into
        // attach, since setModel is overridden to call attach.
        super.setModel(view);
        InCallPresenter.getInstance().addCallStateListener(this);
        InCallPresenter.getInstance().addCallListener(this);
    }

    public void detach(CallListView view) {
        // Calls the superclass directly for the same reason, since onRelease is overridden to call
        // detach.
        super.onRelease(view);
        InCallPresenter.getInstance().removeCallStateListener(this);
        InCallPresenter.getInstance().removeCallListener(this);
    }

    public void init(Context context, CallManager callManager) {
        this.context = context;
        this.populate(callManager);
    }

    @Override
    public void onCallListChanged(int callId, int waterfallState, CallManager callManager) {
        if (((CallListView) this.getModel()).isFragmentVisible()) {
            // Only state 3 can keep the list open, and only when the primary call is a conference.
            if (waterfallState == 3) {
                Call call = callManager.getPrimaryCall();
                if (call != null && call.isConference()) {
                    this.populate(callManager);
                } else {
                    this.showCallList(false);
                }
            } else {
                this.showCallList(false);
            }
        }

    }

    @Override
    public void onCallUpdated(int whichLeg, int whichExtreme, Call call) {
        if (((CallListView) this.getModel()).isFragmentVisible()) {
            this.showCallList(false);
        }

    }

    public abstract void populate(CallManager callManager);

    public abstract void showCallList(boolean show);

    public interface CallListView extends CallView {
        boolean isFragmentVisible();

        void onCallsUpdated(Context context, Collection<Call> calls);
    }
}
