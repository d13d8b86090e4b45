package valnorel;

import android.app.Activity;

/**
 * One step run for an activity, such as a startup check. Throwing StartupAbortException stops the
 * chain it belongs to.
 */
public interface ActivityAction {
    void perform(Activity activity) throws StartupAbortException;
}
