/*
 * Handler with id 3, used when there is no primary call; its sound step updates the ringtone.
 */
package valnorel;

public class IdleCallHandler extends AbstractCallHandler {
    @Override
    public int getId() {
        return 3;
    }

    @Override
    protected void applyState(CallSoundController notifier) {
        notifier.updateRingtone();
    }
}
