/*
 * Fills the manage-conference list with the calls of the conference that holds the manager's
 * getCallWithStateNine call, but only when a primary call exists. If no conference holds that
 * call, the list is left unchanged. showCallList shows or hides the dialpad through
 * InCallPresenter.
 */
package valnorel;

import java.util.Collection;

public class ConferenceCallController extends CallListPresenter {

    @Override
    public void populate(CallManager callManager) {
        if (callManager.getPrimaryCall() != null) {
            Call c = callManager.getCallWithStateNine();
            Conference conference;

            CallFactory factory = CallFactory.getInstance();
            try {
                conference = factory.findConference(c);
                Collection<Call> calls = conference.getCalls();

                CallListPresenter.CallListView view = (CallListPresenter.CallListView) getModel();
                view.onCallsUpdated(context, calls);
            } catch (CallCreationException e) {
            }
        }
    }

    @Override
    public void showCallList(boolean show) {
        InCallPresenter.getInstance().setDialpadVisible(show);
    }

}
