/*
 * Switches the G729 codec setting on or off and records its purchase state; on unlock the codec is
 * also made active only if the lock was not locked.
 */
package valnorel;

public class G729Feature extends FeatureLock {
    @Override
    protected void applyUnlock() {
        prefs.setG729Enabled(true);
        if (!this.isLocked()) {
            prefs.setG729Active(true);
        }
        app.setG729Purchased(true);
    }

    @Override
    protected void applyLock() {
        prefs.setG729Enabled(false);
        app.setG729Purchased(false);
    }
}
