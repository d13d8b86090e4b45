/*
 * A sync request only asks the InCallPresenter singleton to dismiss missed calls.
 */
package valnorel;

public class CallLogSyncHelper {

    public static void triggerSync() {
        InCallPresenter.getInstance().dismissMissedCalls();
    }

}
