/*
 * Handler with id 4, used when a primary call exists but is in neither looked-up state; its sound
 * step plays tone 1.
 */
package valnorel;

public class SingleCallHoldHandler extends AbstractCallHandler {
    @Override
    public int getId() {
        return 4;
    }

    @Override
    protected void applyState(CallSoundController notifier) {
        notifier.startTone(1);
    }
}
