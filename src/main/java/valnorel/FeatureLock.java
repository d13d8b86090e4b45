/*
 * Base for feature entitlements: subclasses apply the setting change, and lock and unlock wrap it
 * with shared app updates and a locked flag.
 */
package valnorel;

import com.valnorel.android.phone.ValnorelApp;

public abstract class FeatureLock {
    protected final ValnorelApp app = ValnorelApp.getInstance();
    protected final AccountDatabase prefs = AccountDatabase.getInstance();
    private boolean locked = false;

    /**
     * applyUnlock runs before locked is cleared, so isLocked inside it reports the state from
     * before this call.
     */
    public void unlock() {
        applyUnlock();
        app.setPurchaseAvailable(true);
        AppUtils.refreshAccounts();
        locked = false;
    }

    public void lock() {
        locked = true;
        applyLock();
    }

    boolean isLocked() {
        return this.locked;
    }

    protected abstract void applyUnlock();

    protected abstract void applyLock();
}
