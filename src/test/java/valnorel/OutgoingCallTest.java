/*
 * Places calls through the app's own dial broadcast with the engine started for a fresh account.
 * It finds the new call in CallManager and builds the InCallActivity from the intent the app
 * started. VoipContext's simulate methods play the far end answering, refusing or hanging up, and
 * its statistics callbacks feed engine reports. waitUntil and idle from CallTests then wait for
 * the effect on the call, the screen, the call log or the next started activity. Call states are
 * compared as raw numbers: 10 after dialing, 2 once answered, 8 after a far-end refusal.
 */
package valnorel;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.widget.TextView;

import com.valnorel.android.context.ActionBroadcastReceiver;
import com.valnorel.android.incallui.InCallActivity;
import com.voxsun.www.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static valnorel.CallTests.*;

/**
 * Placing a call: the dial broadcast, the in-call screen it opens, the far end ringing and
 * answering, hanging up from the call card, a far end that turns the call down, the finished call
 * in the app's call log, and the audio quality question after a call without incoming audio.
 */
@RunWith(RobolectricTestRunner.class)
public class OutgoingCallTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs after every test, failed ones included, so no engine or account carries over into the
     * next test.
     */
    @After
    public void stopService() throws Exception {
        stopEngine();
    }

    @Test
    public void dialedCallRingsIsAnsweredAndHungUpFromTheCallCard() throws Exception {
        RegisteredUser user = startEngineWithAccount("alice");

        // dial runs the receiver at once; waitForCall then waits for a call to this number in
        // state 10.
        dial(user, "5551234");
        final Call call = waitForCall("5551234", 10);
        // Dialing itself started the in-call screen; its intent is taken from the shadow's queue
        // of started activities and built into a real activity below.
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(InCallActivity.class.getName(), shown.getComponent().getClassName());
        assertTrue(shown.getBooleanExtra("InCallActivity.new_outgoing_call", false));

        ActivityController<InCallActivity> screen = openOutgoingCallScreen(shown);
        // Before the far end answers, the card shows the ringing title with the dialed number as
        // the name.
        assertEquals(app.getString(R.string.card_title_ringing), text(screen, R.id.call_card_state));
        assertEquals("5551234", text(screen, R.id.call_card_name));

        // CallManager keeps call ids as strings while the engine takes ints, hence parseInt.
        VoipContext.getInstance().simulateRemoteAnswer(Integer.parseInt(call.getId()));
        waitUntil(() -> call.getState() == 2);
        // Once the call is answered, the call buttons are on screen.
        assertTrue(screen.get().findViewById(R.id.callButtonFragment).isShown());

        screen.get().findViewById(R.id.end_call_button).performClick();
        // The end-call click removes the call from CallManager and finishes the screen.
        waitUntil(() -> CallManager.getInstance().getCallById(call.getId()) == null);
        assertTrue(screen.get().isFinishing());
        // Completes the activity lifecycle so the screen does not outlive the test.
        screen.pause().stop().destroy();
    }

    @Test
    public void callTurnedDownByTheFarEndShowsItsCauseForTwoSecondsThenLeaves() throws Exception {
        RegisteredUser user = startEngineWithAccount("bert");
        dial(user, "5552000");
        final Call call = waitForCall("5552000", 10);
        ActivityController<InCallActivity> screen = openOutgoingCallScreen(shadowOf(app).getNextStartedActivity());

        // The far end refuses the call with the user-busy cause.
        VoipContext.getInstance().simulateRemoteReject(Integer.parseInt(call.getId()), NativeMediaApi.CAUSE_USER_BUSY);
        waitUntil(() -> call.getState() == 8);
        // The far end's refusal (3), not our own hang-up (2), with the engine's cause.
        assertEquals(3, call.getExtraInfo().getCode());
        // The card shows the cause's name in place of a state title, and the end-call button is
        // hidden.
        assertEquals("USER_BUSY", text(screen, R.id.call_card_state));
        assertFalse(screen.get().findViewById(R.id.end_call_button).isShown());

        // After 1.5 s of looper time the call is still listed, and after 2.5 s in all it is gone
        // and the screen finishing, so the cause stays up for some time between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertNotNull(CallManager.getInstance().getCallById(call.getId()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertNull(CallManager.getInstance().getCallById(call.getId()));
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
    }

    @Test
    public void finishedCallIsWrittenIntoTheCallLog() throws Exception {
        // The platform's call log answers here, as on a phone; the app checks it at its start.
        Robolectric.setupContentProvider(PlatformCallLog.class, CallLog.AUTHORITY);
        // Reruns the app's permission check by reflection so that it sees the provider registered
        // just above.
        ReflectionHelpers.callInstanceMethod(app, "checkCallLogPermission");
        RegisteredUser user = startEngineWithAccount("cleo");

        dial(user, "5553000");
        final Call call = waitForCall("5553000", 10);
        ActivityController<InCallActivity> screen = openOutgoingCallScreen(shadowOf(app).getNextStartedActivity());
        VoipContext.getInstance().simulateRemoteAnswer(Integer.parseInt(call.getId()));
        waitUntil(() -> call.getState() == 2);
        // Three seconds of looper time in the answered state produce the duration of 3 read back
        // below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        VoipContext.getInstance().simulateRemoteHangup(Integer.parseInt(call.getId()));

        // The one-element array lets the lambda hand out the cursor it opened. Empty cursors are
        // closed before the next try; the matching one is closed after the checks.
        final Cursor[] rows = new Cursor[1];
        waitUntil(() -> {
            // Reads the app's own call log table, not the platform provider set up above.
            rows[0] = app.getContentResolver().query(CallLogTable.CONTENT_URI, null, null, null, null);
            if (rows[0].getCount() > 0) {
                return true;
            }
            rows[0].close();
            return false;
        });
        rows[0].moveToFirst();
        assertEquals("5553000", rows[0].getString(rows[0].getColumnIndexOrThrow(CallLog.Calls.NUMBER)));
        assertEquals(CallLog.Calls.OUTGOING_TYPE, rows[0].getInt(rows[0].getColumnIndexOrThrow(CallLog.Calls.TYPE)));
        // CallLog durations are in seconds, matching the 3 s idled while the call was answered.
        assertEquals(3, rows[0].getLong(rows[0].getColumnIndexOrThrow(CallLog.Calls.DURATION)));
        rows[0].close();
        screen.pause().stop().destroy();
    }

    @Test
    public void callThatReceivedNoAudioEndsWithTheAudioQualityQuestion() throws Exception {
        RegisteredUser user = startEngineWithAccount("dina");
        dial(user, "5553100");
        final Call call = waitForCall("5553100", 10);
        ActivityController<InCallActivity> screen = openOutgoingCallScreen(shadowOf(app).getNextStartedActivity());
        int id = Integer.parseInt(call.getId());
        VoipContext.getInstance().simulateRemoteAnswer(id);
        waitUntil(() -> call.getState() == 2);
        // The engine's reports: nothing came in on the audio channel.
        VoipContext.getInstance().onCallNetworkStatistics(id, ChannelType.E_CHANNEL_AUDIO,
                0, 0, 0, 0, 0, 250, 40000, 32000, 64000, 64000, 0, 0);
        VoipContext.getInstance().onRemoteNetworkStatistics(id, 1000, 0, 250, 90);
        // Lets the reports be handled, then passes 5 s of looper time in the call before the far
        // end hangs up.
        idle(200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        VoipContext.getInstance().simulateRemoteHangup(id);
        waitUntil(() -> CallManager.getInstance().getAllCalls().isEmpty());
        // Once no calls are left, the app opens MainActivity with missing_audio set, which asks
        // about the audio quality.
        Intent question = shadowOf(app).getNextStartedActivity();
        assertEquals(com.valnorel.android.ui.MainActivity.class.getName(), question.getComponent().getClassName());
        assertTrue(question.getBooleanExtra("missing_audio", false));
        screen.pause().stop().destroy();
    }

    /** The platform's call log provider, which answers the app's permission check. */
    public static class PlatformCallLog extends ReadOnlyProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // An empty cursor with only an _ID column is enough for the app's query to succeed.
            return new MatrixCursor(new String[]{CallLog.Calls._ID});
        }
    }

    // ---- the app's start and the screen, as Android drives them

    /**
     * The in-call screen for a new outgoing call. Its circular reveal is a RenderThread animation,
     * which Robolectric does not run on SDK 35: the reveal's end is reported as the animator would.
     */
    private ActivityController<InCallActivity> openOutgoingCallScreen(Intent intent) throws Exception {
        // setup takes the activity through create, start and resume.
        ActivityController<InCallActivity> screen = Robolectric.buildActivity(InCallActivity.class, intent).setup();
        // Called with the screen's support fragment manager after setup; idle(100) then runs the
        // work this posts.
        InCallPresenter.getInstance().onRevealFinished(screen.get().getSupportFragmentManager());
        idle(100);
        return screen;
    }

    /** The dial broadcast for the number, from the user's account as the dialer sends it. */
    private void dial(RegisteredUser user, String number) {
        // Calls onReceive directly on the test thread rather than through broadcast delivery, so
        // the receiver has run by the time dial returns.
        new ActionBroadcastReceiver().onReceive(app, ActionBroadcastReceiver.createCallIntent(app, number, null, null)
                .putExtra("EXTRA_USER_ID", user.getUserId()));
    }

    private static String text(ActivityController<InCallActivity> screen, int id) {
        return ((TextView) screen.get().findViewById(id)).getText().toString();
    }

    /**
     * Waits until some call has both the number and the state. The loop does not stop early, so
     * when several match, the last one listed is returned; the array lets the lambda store it.
     */
    private Call waitForCall(final String number, final int state) throws Exception {
        final Call[] found = new Call[1];
        waitUntil(() -> {
            for (Call call : CallManager.getInstance().getAllCalls()) {
                if (number.equals(call.getNumber()) && call.getState() == state) {
                    found[0] = call;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }
}
