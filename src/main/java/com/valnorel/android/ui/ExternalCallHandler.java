/*
 * Handles call requests from outside the app. A CALL_PRIVILEGED or VIEW intent dials the number in
 * its data. The call button starts the poll service and opens MainActivity. The app's own CALL
 * action dials "extra_number" when conference calls are enabled. Dialing goes through
 * handleDialNumber, which closes the screen itself; every other path ends with finish in onCreate.
 */
package com.valnorel.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.voxsun.www.R;
import com.valnorel.android.context.ActionBroadcastReceiver;
import com.valnorel.android.phone.ValnorelApp;

import valnorel.AppUtils;
import valnorel.ConnectionState;

public class ExternalCallHandler extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		String action = intent.getAction();

		if (action == null) {
			finish();
			return;
		}

		// Stays true unless a number is handed to handleDialNumber, which already finishes the
		// activity.
		boolean finish = true;

		/* CALL event */
		if (action.equalsIgnoreCase("android.intent.action.CALL_PRIVILEGED")
				|| action.equalsIgnoreCase(Intent.ACTION_VIEW)) {
			// For "tel:123" the scheme-specific part is "123".
			String number = intent.getData().getSchemeSpecificPart();
			if (number != null) {
				handleDialNumber(number);
				finish = false;
			}
		}
		
		/* Call button event */
		if (action.equalsIgnoreCase(Intent.ACTION_CALL_BUTTON)) {
			AppUtils.startPollService();
			Intent callerActivity = new Intent(this, MainActivity.class);
			callerActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(callerActivity);
		}
		
		boolean conferenceCallEnabled = getResources().getBoolean(R.bool.enable_conference_call);
		// Matched case-sensitively, unlike the two actions above.
		if (action.equals("com.valnorel.android.ui.CALL_VALNOREL") && intent.hasExtra("extra_number")
				&& conferenceCallEnabled) {
			handleDialNumber(intent.getStringExtra("extra_number"));
			finish = false;
		}

		if (finish) {
			finish();
		}
	}

	private void handleDialNumber(String number) {
		/* While the app runs, dial through the broadcast, or through the dialer when not connected; the screen closes either way */
		if (AppUtils.isValnorelRunning()) {
			AppUtils.sendStopQuitBroadcast(this);
			if (ActionBroadcastReceiver.canDial(false)) {
				sendDialBroadcast(number);
			} else {
				ConnectionState connectState = ValnorelApp.getInstance().callManager.getState();
				// Only a disconnected or not-connected state falls back to the system dialer; in
				// any other state, and when the app is not running, nothing is dialed.
				if (connectState.equals(ConnectionState.DISCONNECTED) || connectState.equals(ConnectionState.NOT_CONNECTED)) {
					startDialerCall(number);
				}
			}
		}
		finish();
	}

	private void sendDialBroadcast(String number) {
		Intent intent = ActionBroadcastReceiver.createCallIntent(this, number, "A Dial Event",
				"A Dial from Dialer Integration");
		sendBroadcast(intent);
	}

	private void startDialerCall(String number) {
	    Intent intent = new Intent(Intent.ACTION_CALL);
	    // fromParts keeps the number as the whole scheme-specific part instead of parsing it as a
	    // URI.
	    Uri data = Uri.fromParts("tel", number, null);
	    intent.setData(data);
		startActivity(intent);
	}
}
