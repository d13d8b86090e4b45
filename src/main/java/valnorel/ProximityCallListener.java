/*
 * Turns proximity handling on through ActivityLookup for any state other than 1 and off at state
 * 1; proximityEnabled keeps acquire and release paired across repeated updates.
 */
package valnorel;

public class ProximityCallListener implements InCallPresenter.CallStateListener {

    private boolean proximityEnabled = false;

    @Override
    public void onCallListChanged(int oldState, int newState, CallManager calls) {
        if (newState == 1) {
            if (this.proximityEnabled) {
                ActivityLookup.releaseProximity();
                this.proximityEnabled = false;
            }
        } else if (this.proximityEnabled == false) {
            ActivityLookup.acquireProximity();
            this.proximityEnabled = true;
        }

    }
}
