/*
 * Robolectric test of PollEventsService starting and being forced to stop. A receiver registered
 * on the application records the service's started and stopped broadcasts in a copy-on-write list,
 * and waitFor polls that list while idling the main looper. The test creates and starts the
 * service through a ServiceController, then checks its foreground notification and, after the
 * started broadcast, the engine's state. It then sends a start carrying internal_force_stop and
 * destroys the service, in that order, before checking that the service, the engine and the
 * foreground state are all down.
 */
package com.valnorel.android.phone;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import valnorel.AppInitializer;
import valnorel.AppUtils;
import valnorel.VoipContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The engine service's life: it starts the engine behind a foreground notification and says so,
 * and a forced stop shuts the engine down and says so.
 */
@RunWith(RobolectricTestRunner.class)
public class PollEventsServiceTest {

    /**
     * Gives up silently after 100 rounds of 100 ms, about 10 s, leaving the following asserts to
     * report what is missing; the last idle delivers anything sent during the final sleep.
     */
    private static void waitFor(List<String> heard, String action) throws Exception {
        for (int i = 0; i < 100 && !heard.contains(action); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void serviceRunsTheEngineInTheForegroundAndForcedStopShutsItDown() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final List<String> heard = new CopyOnWriteArrayList<>();
        IntentFilter filter = new IntentFilter("PollEventsService.SERVICE_STARTED");
        filter.addAction("PollEventsService.SERVICE_STOPPED");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, filter);

        ServiceController<PollEventsService> controller =
                Robolectric.buildService(PollEventsService.class).create().startCommand(0, 1);
        PollEventsService service = controller.get();
        // Read from the shadow right after startCommand, so the service must enter the foreground
        // during its first start.
        assertEquals(4, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(AppInitializer.CHANNEL_STATUS,
                shadowOf(service).getLastForegroundNotification().getChannelId());
        waitFor(heard, "PollEventsService.SERVICE_STARTED");
        assertTrue(service.isReady());
        // While running, the service is the object that getInstance returns.
        assertSame(service, PollEventsService.getInstance());
        assertTrue(VoipContext.getInstance().isStarted());
        assertTrue(AppUtils.isValnorelRunning());

        controller.withIntent(new Intent(app, PollEventsService.class)
                .putExtra("internal_force_stop", true)).startCommand(0, 2);
        // The force-stop start makes the service stop itself; onDestroy still has to be driven
        // through the controller.
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
        waitFor(heard, "PollEventsService.SERVICE_STOPPED");
        assertFalse(PollEventsService.isRunning());
        assertFalse(service.isReady());
        assertFalse(VoipContext.getInstance().isStarted());
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
