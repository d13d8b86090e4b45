/*
 * Presenter for the held call list. populate hands the manager's active calls to the view, and
 * showCallList toggles the answer screen through InCallPresenter.
 */
package valnorel;

import java.util.Collection;

public class HeldCallListController extends CallListPresenter {

    @Override
    public void populate(CallManager callManager) {
        Collection<Call> active = callManager.getActiveCalls();
        CallListView callListView = (CallListView) getModel();
        callListView.onCallsUpdated(context, active);
    }

    @Override
    public void showCallList(boolean i) {
        InCallPresenter.getInstance().setAnswerScreenVisible(i);
    }
}
