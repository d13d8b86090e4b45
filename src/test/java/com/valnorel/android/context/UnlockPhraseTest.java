/*
 * Checks that dialling the unlock phrase strings through the action receiver sets neither the
 * purchase flag nor the Wi-Fi-only flag and opens no unlock message screen. The test stores an
 * account, starts the poll-events service and gives it time to become ready. It then sends each
 * phrase as a call intent marked as coming from the dialer. Afterwards it reads both app flags and
 * checks every activity started since the queue was cleared.
 */
package com.valnorel.android.context;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.valnorel.android.phone.PollEventsService;
import com.valnorel.android.phone.ValnorelApp;
import com.valnorel.android.ui.UnlockMessageActivity;
import com.voxsun.www.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import valnorel.AccountBuilder;
import valnorel.AccountCache;
import valnorel.AccountDatabase;
import valnorel.Protocol;
import valnorel.TransportType;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * The unlock phrases typed in the dialer stay plain numbers in this build: the action receiver
 * unlocks nothing for them.
 */
@RunWith(RobolectricTestRunner.class)
public class UnlockPhraseTest {

    @Test
    public void unlockPhrasesDialledFromTheDialerUnlockNothing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        addAccount(app);
        // The service is started here and then polled up to 50 times at 100 ms, about five
        // seconds; the test goes on without failing if it never reports ready.
        Robolectric.buildService(PollEventsService.class).create().startCommand(0, 1);
        for (int i = 0; i < 50 && !PollEventsService.getInstance().isReady(); i++) {
            Thread.sleep(100);
        }
        idle(200);
        // Drops the activities launched during start-up, so the final loop sees only those started
        // by the phrase intents.
        shadowOf(app).clearNextStartedActivities();

        for (int phrase : new int[] {R.string.phrase_to_unlock_valnorel_gold, R.string.phrase_to_unlock_debug_mode}) {
            Intent dial = ActionBroadcastReceiver.createCallIntent(app, app.getString(phrase), "A Dial Event",
                    "A Dial from Dialer");
            // Marks the intent as placed from the dialer, the case the class comment describes.
            dial.putExtra("EXTRA_PLACE_CALL_FROM_DIALER", true);
            new ActionBroadcastReceiver().onReceive(app, dial);
            idle(300);
        }

        ValnorelApp valnorel = ValnorelApp.getInstance();
        assertFalse(valnorel.isValnorelGoldPurchased());
        assertFalse(valnorel.isWifiOnly());
        // Drains the started-activity queue until it returns null; no entry may target the unlock
        // message activity.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertFalse(UnlockMessageActivity.class.getName().equals(started.getComponent().getClassName()));
        }
    }

    private static void addAccount(Application app) throws InterruptedException {
        AccountDatabase.getInstance().insertAccount(new AccountBuilder("sip.example", "secret", Protocol.PROTO_SIP,
                TransportType.E_TRANSPORT_UDP, "alice").createAccount(app));
        // The account cache reloads on its own thread.
        for (int i = 0; i < 50 && AccountCache.getInstance().size() == 0; i++) {
            Thread.sleep(100);
        }
    }

    /**
     * Alternates running the main looper's queued tasks with 20 ms real sleeps, so work posted
     * from other threads also gets run; idle(300) makes 15 rounds plus one final idle.
     */
    private static void idle(int ms) throws InterruptedException {
        for (int i = 0; i < ms / 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
