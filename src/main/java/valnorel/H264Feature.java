/*
 * Switches the H264 codec setting on or off and records its purchase state; on unlock the codec is
 * also made active only if the lock was not locked.
 */
package valnorel;

public class H264Feature extends FeatureLock {
    @Override
    protected void applyUnlock() {
        prefs.setH264Enabled(true);

        if (!this.isLocked()) {
            prefs.setH264Active(true);
        }
        app.setH264Purchased(true);
    }

    @Override
    protected void applyLock() {
        prefs.setH264Enabled(false);
        app.setH264Purchased(false);
    }
}
