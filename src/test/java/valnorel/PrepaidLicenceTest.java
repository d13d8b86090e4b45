/*
 * Checks two prepaid licence paths under Robolectric. The first marks three products purchased,
 * runs CertLicenseChecker.start2, and polls the looper until the G.729 flag clears. It then checks
 * that none of the three stays purchased and that no deactivation, started activity or
 * limit-reached preference followed. The second registers an account, flags deactivation active,
 * and opens DeactivateApplicationActivity, checking its message and that the account drops to
 * NOT_REGISTERED. Its button must then finish the screen, clear the flag and broadcast the exit
 * action.
 */
package valnorel;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.valnorel.android.phone.ValnorelApp;
import com.valnorel.android.ui.DeactivateApplicationActivity;
import com.voxsun.www.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The prepaid licence: the certificate server's refusal locks every product, and the deactivation
 * screen that a depleted prepaid licence brings up stops the account and quits the app.
 */
@RunWith(RobolectricTestRunner.class)
public class PrepaidLicenceTest {

    @Test
    public void refusedCertificateLocksEveryProductAndKeepsTheAppRunning() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        ValnorelApp app = ValnorelApp.getInstance();
        app.setG729Purchased(true);
        app.setH264Purchased(true);
        app.setValnorelGoldPurchased(true);

        // The checker works in the background; the loop polls up to 50 rounds of idle(100), about
        // 5 s, until the G.729 flag drops.
        new CertLicenseChecker().start2();
        for (int i = 0; i < 50 && app.isG729Purchased(); i++) {
            idle(100);
        }

        assertFalse(app.isG729Purchased());
        assertFalse(app.isH264Purchased());
        assertFalse(app.isValnorelGoldPurchased());
        // Refused is not depleted: no deactivation.
        assertFalse(DeactivateApplicationActivity.isDeactivationActive());
        assertNull(shadowOf(context).getNextStartedActivity());
        // The limit-reached preference stays unset, read with false as its default.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("is_prepaid_licenses_limit_reached", false));
    }

    @Test
    public void deactivationScreenStopsTheAccountAndQuits() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        RegisteredUser user = CallTests.startEngineWithAccount("alice");
        assertEquals(RegistrationState.READY, user.getStatus());
        // Deactivation is flagged active before the screen opens, as a depleted licence would
        // leave it.
        DeactivateApplicationActivity.setDeactivationActive(true);

        Intent intent = new Intent(context, DeactivateApplicationActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityController<DeactivateApplicationActivity> screen =
                Robolectric.buildActivity(DeactivateApplicationActivity.class, intent).setup();
        // Gives the screen time to stop the account before its state is read.
        idle(1000);

        assertEquals(context.getString(R.string.depleted_prepaid_licenses, context.getString(R.string.company_name)),
                ((TextView) screen.get().findViewById(R.id.deactivation_msg)).getText().toString());
        assertEquals(RegistrationState.NOT_REGISTERED, user.getStatus());

        // Clears earlier broadcasts so only those sent by the button click are searched.
        shadowOf(context).clearBroadcastIntents();
        screen.get().findViewById(R.id.deactivation_button).performClick();
        assertTrue(screen.get().isFinishing());
        assertFalse(DeactivateApplicationActivity.isDeactivationActive());
        boolean exitSent = false;
        // One broadcast with the exit action is enough; any others are ignored.
        for (Intent sent : shadowOf(context).getBroadcastIntents()) {
            exitSent |= ExitIntent.getExitAction().equals(sent.getAction());
        }
        assertTrue(exitSent);
    }

    /**
     * Runs ms/20 rounds of idle and a 20 ms sleep, so 1000 gives 50 rounds and about 1 s of wall
     * time. A final idle picks up posts made during the last sleep; below 20 ms only that final
     * idle runs.
     */
    private static void idle(int ms) throws InterruptedException {
        for (int i = 0; i < ms / 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
