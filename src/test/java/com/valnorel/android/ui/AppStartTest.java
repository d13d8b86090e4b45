/*
 * Checks a cold start end to end under Robolectric. It resolves the launcher intent through the
 * package manager and builds the resolved activity, then pumps the main looper until the splash
 * view is hidden before checking the main views and the non-cancelable trial notice. Robolectric
 * only records service start requests, so the test takes the recorded service intent and runs that
 * service by hand. It then waits for the instance to report ready and checks that the engine
 * context has started.
 */
package com.valnorel.android.ui;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.valnorel.android.phone.PollEventsService;
import com.voxsun.www.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import valnorel.VoipContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start as Android runs it: the manifest's launcher activity, its splash, the main
 * screen with the expired-trial notice, and the engine service it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherShowsMainScreenAndStartsEngineService() throws Exception {
        // A device's wall clock is set; Robolectric's starts at 1970.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0);
        // Only the first match is read, so the manifest must resolve this launcher intent to
        // MainActivity first.
        assertEquals(MainActivity.class.getName(), found.get(0).activityInfo.name);

        Activity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // The loop runs up to 50 rounds of 100 ms, about five seconds, alternating queued
        // main-thread work with real sleeping. On timeout the assertions below fail rather than
        // the test hanging.
        for (int i = 0; i < 50 && activity.findViewById(R.id.splash_id).isShown(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // A last idle runs work posted when the splash was hidden, such as showing the notice.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.findViewById(R.id.tab_pager).isShown());
        assertTrue(activity.findViewById(R.id.floating_action_button).isShown());
        assertNotNull(activity.findViewById(R.id.drawer_layout_id));
        DialogFragment notice = (DialogFragment) activity.getFragmentManager().findFragmentByTag("TrialExpiredDialog");
        assertTrue(notice.getDialog().isShowing());
        assertFalse(notice.isCancelable());

        // getNextStartedService pops the oldest recorded start request, so the engine service must
        // be the first service the start asked for.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PollEventsService.class.getName(), started.getComponent().getClassName());
        // Robolectric creates the service and delivers a start command with flags 0 and start id
        // 1.
        Robolectric.buildService(PollEventsService.class, started).create().startCommand(0, 1);
        // Readiness is polled by sleeping only, for up to about five seconds.
        for (int i = 0; i < 50 && !PollEventsService.getInstance().isReady(); i++) {
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PollEventsService.isRunning());
        assertTrue(VoipContext.getInstance().isStarted());
    }
}
