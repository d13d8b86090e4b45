/*
 * Tests two checks run at start under Robolectric. The licence checker has to clear purchase flags
 * that were set beforehand. The time-limited version action has to throw StartupAbortException and
 * show a dialog on each start.
 */
package valnorel;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;

import com.valnorel.android.phone.ValnorelApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The checks the start rests on: the in-app licence check locks what the store does not show as
 * bought, and the trial check stops every start once its date has passed.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenceAndTrialTest {

    @Test
    public void licenceCheckLocksProductsTheStoreHasNotSold() {
        ValnorelApp app = ValnorelApp.getInstance();
        // Set true first, so the check has to turn them off rather than leave them at their
        // default.
        app.setG729Purchased(true);
        app.setH264Purchased(true);

        LicenseFactory.createLicenseChecker().start2();
        // Idling the main looper runs any work the check queued there before the flags are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(app.isG729Purchased());
        assertFalse(app.isH264Purchased());
        assertFalse(app.isValnorelGoldPurchased());
    }

    @Test
    public void trialCheckAbortsEveryStartAfterItsDate() {
        // Sets Robolectric's wall clock to the host's current time, so the trial date is compared
        // against the real present.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Two rounds, so a second start must abort as well as the first.
        for (int start = 0; start < 2; start++) {
            try {
                new TimeLimitedVersionAction().perform(activity);
                fail("an expired trial let the start go on");
            } catch (StartupAbortException expected) {
                shadowOf(Looper.getMainLooper()).idle();
                Dialog dialog = ShadowDialog.getLatestDialog();
                assertTrue(dialog != null && dialog.isShowing());
                // Dismissed so that, in the next round, a showing dialog can only be a new one.
                dialog.dismiss();
            }
        }
    }
}
