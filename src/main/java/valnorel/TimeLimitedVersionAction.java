package valnorel;

import android.app.Activity;
import android.text.format.Time;

import com.voxsun.www.R;
import com.valnorel.android.phone.ValnorelApp;

/**
 * Compares actual date with the date from the resource. Calls a trial start
 * dialog if date is within the range and trial expire dialog if time has
 * expired.
 */
public class TimeLimitedVersionAction implements ActivityAction {

    /**
     * The notifications-enabled flag works as a run-once guard. It is cleared after the first
     * pass, except on the expired path, which throws first, so the expired dialog returns on every
     * start.
     */
    @Override
    public void perform(Activity theActivity) throws StartupAbortException {
        ValnorelApp valnorelApp = ValnorelApp.getInstance();
        boolean isTimeLimited = theActivity.getResources().getBoolean(R.bool.time_limited_version);
        if (valnorelApp.isNotificationsEnabled()) {
            if (isTimeLimited) {
                if (isTrialExpired(theActivity)) {
                    new TrialExpiredDialog(true).show(theActivity.getFragmentManager());
                    // Stops the remaining chained startup actions.
                    throw new StartupAbortException();
                } else {
                    new TrialExpiredDialog(false).show(theActivity.getFragmentManager());
                }
            }
            valnorelApp.setNotificationsEnabled(false);
        }
    }

    /**
     * Tests whether the current date is after the expiry date from the resources.
     */
    private boolean isTrialExpired(Activity theActivity) {
        Time currentTime = new Time();
        currentTime.setToNow();
        // A date-only RFC 3339 string, YYYY-MM-DD, becomes YYYYMMDD. The resource must hold the
        // same eight digits, or Integer.valueOf throws NumberFormatException.
        String currentTimeS = currentTime.format3339(true).replaceAll("-", "");
        String timeLimitedDate = theActivity.getResources().getString(R.string.time_limited_version_expire_date);

        // Strictly greater, so the expiry day itself still counts as inside the trial.
        return Integer.valueOf(currentTimeS) > Integer.valueOf(timeLimitedDate);
    }

}
