/*
 * Robolectric tests of how the app handles the system's new-outgoing-call broadcast, depending on
 * two dialer-integration preferences and AppUtils' running flag. dial sends the ordered broadcast
 * with the number as its initial result data and reports what the final receiver sees; null means
 * the call was taken from the phone. lastCallIntent scans the recorded broadcasts for the app's
 * own call action. The second test also runs DialerIntegrationActivity through its result, to
 * check that the redial is let through exactly once.
 */
package com.valnorel.android.phone;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.valnorel.android.context.ActionBroadcastReceiver;
import com.valnorel.android.ui.DialerIntegrationActivity;
import com.voxsun.www.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import valnorel.AppUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Calls placed with the phone's own dialer: with dialer integration the app takes them over,
 * directly as the default phone or through the choice screen; otherwise they go on untouched.
 */
@RunWith(RobolectricTestRunner.class)
public class NewOutgoingCallReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Sends the system's ordered broadcast for a number dialled and returns what the call goes on with. */
    private String dial(String number) {
        // Stays "(not delivered)" only if the final receiver never runs, which keeps that case
        // apart from a null result.
        final String[] result = {"(not delivered)"};
        Intent intent = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number);
        app.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                result[0] = getResultData();
            }
        }, null, Activity.RESULT_OK, number, null);
        // Idling delivers the ordered broadcast, first through the app's receiver and then to the
        // final one, before result[0] is read.
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }

    private void setIntegration(boolean enabled, boolean defaultPhone) {
        // Written with commit, which saves synchronously, so dial sees both values.
        ValnorelApp.getInstance().getPrefs().edit()
                .putBoolean(app.getString(R.string.pref_key_dialer_integration), enabled)
                .putBoolean(app.getString(R.string.pref_key_dialer_integration_default_phone), defaultPhone)
                .commit();
    }

    private Intent lastCallIntent() {
        Intent last = null;
        // Keeps the latest match, or null when no call broadcast was sent.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("com.valnorel.android.context.ACTION_CALL".equals(sent.getAction())) {
                last = sent;
            }
        }
        return last;
    }

    @Test
    public void defaultPhoneIntegrationPlacesTheCallInTheApp() {
        AppUtils.setValnorelRunning(true);
        setIntegration(true, true);

        // A null result data cancels the call the phone would have placed.
        assertNull(dial("5551234"));
        Intent call = lastCallIntent();
        assertEquals(ActionBroadcastReceiver.class.getName(), call.getComponent().getClassName());
        assertEquals("5551234", call.getStringExtra("EXTRA_NUMBER"));
    }

    @Test
    public void integrationAloneAsksWhichPhoneToUseAndThePhoneChoiceGoesThrough() {
        AppUtils.setValnorelRunning(true);
        setIntegration(true, false);

        assertNull(dial("5551234"));
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(DialerIntegrationActivity.class.getName(), chooser.getComponent().getClassName());
        assertEquals("5551234", chooser.getStringExtra("extra_phone_number"));
        // The choice path starts the screen but sends none of the app's own call broadcasts.
        assertNull(lastCallIntent());

        // The user picks the phone's own network: the call is placed again and let through once.
        Activity choice = Robolectric.buildActivity(DialerIntegrationActivity.class, chooser).setup().get();
        Intent accounts = shadowOf(choice).getNextStartedActivityForResult().intent;
        // receiveResult hands the result to the choice activity as though the screen it started
        // had returned it.
        shadowOf(choice).receiveResult(accounts, Activity.RESULT_OK, new Intent().putExtra("selected_account", -2));
        Intent redial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, redial.getAction());
        assertEquals("tel:5551234", redial.getDataString());
        // The first dial after the choice goes through with its number and the next is taken
        // again, so one call uses up the pass-through.
        assertEquals("5551234", dial("5551234"));
        assertNull(dial("5551234"));
    }

    @Test
    public void emergencyNumbersBypassAndNothingIsTakenWhileTheAppIsStopped() {
        AppUtils.setValnorelRunning(true);
        setIntegration(true, true);
        // 112 keeps its number even with full integration on.
        assertEquals("112", dial("112"));

        AppUtils.setValnorelRunning(false);
        // With the running flag off, the number passes through unchanged even though both
        // preferences are on.
        assertEquals("5551234", dial("5551234"));

        AppUtils.setValnorelRunning(true);
        setIntegration(false, false);
        assertEquals("5551234", dial("5551234"));
        // None of the three dials produced the app's call broadcast.
        assertNull(lastCallIntent());
    }
}
