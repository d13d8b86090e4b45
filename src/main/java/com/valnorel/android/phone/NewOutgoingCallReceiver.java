/*
 * Intercepts the outgoing-call ordered broadcast while the app runs and decides whether the dialed
 * number goes on to the system or is taken over by the app's dialer integration. The broadcast's
 * result data holds the number: writing it back lets the call continue, and writing null cancels
 * it. A call flagged by setBypassNextCall always passes through, and so do emergency numbers
 * whenever the emergency check can run.
 */
package com.valnorel.android.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.PhoneNumberUtils;

import com.voxsun.www.R;
import com.valnorel.android.context.ActionBroadcastReceiver;
import com.valnorel.android.ui.DialerIntegrationActivity;

import valnorel.AppUtils;

public class NewOutgoingCallReceiver extends BroadcastReceiver {
    /**
     * One-shot flag that lets exactly one later call through untouched and is then cleared. It is
     * static, so it lives across receiver instances.
     */
    private static boolean bypassNextCall = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (AppUtils.isValnorelRunning()) {
            final String action = intent.getAction();

            // Read from the result data rather than the intent, so changes made by earlier
            // receivers in the ordered broadcast are seen. When it is null, the result is left as
            // it is.
            String number = getResultData();

            if (number != null) {
                if (bypassNextCall) {
                    setResultData(number);
                    bypassNextCall = false;
                } else {
                    try {
                        if (PhoneNumberUtils.isEmergencyNumber(number)) {
                            setResultData(number);
                            return;
                        }
                    } catch (SecurityException e) {
                        // Ignored; continue with normal handling
                    }

                    // Only outgoing call broadcasts are redirected
                    if (action.equals("android.intent.action.NEW_OUTGOING_CALL")) {
                        final ValnorelApp app = ValnorelApp.getInstance();
                        final SharedPreferences prefs = app.getPrefs();

                        final boolean isDialerIntegrationEnabled =
                                prefs.getBoolean(app.getApplicationContext().getText(R.string.pref_key_dialer_integration).toString(), false);
                        final boolean isDefaultPhone =
                                prefs.getBoolean(app.getApplicationContext().getText(R.string.pref_key_dialer_integration_default_phone).toString(), false);

                        // With both prefs true, the app places the call itself through a
                        // broadcast. With only integration on, the user is shown
                        // DialerIntegrationActivity, which gets the number in extra_phone_number.
                        // NEW_TASK is needed to start an activity from a receiver context.
                        if (isDialerIntegrationEnabled && isDefaultPhone) {
                            context.sendBroadcast(ActionBroadcastReceiver.createCallIntent(context, number, "A Dial Event",
                                    "A Dial from Dialer Integration"));
                            setResultData(null); // Drop the number that requested the call
                            return;
                        } else if (isDialerIntegrationEnabled) {
                            Intent intentDialer = new Intent(context, DialerIntegrationActivity.class);
                            intentDialer.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intentDialer.putExtra("extra_phone_number", number);

                            context.startActivity(intentDialer);
                            setResultData(null); // Drop the number that requested the call
                            return;
                        }
                    }

                    setResultData(number);
                }
            }
        }
    }

    public static void setBypassNextCall(boolean bypassNextCall) {
        NewOutgoingCallReceiver.bypassNextCall = bypassNextCall;
    }
}
