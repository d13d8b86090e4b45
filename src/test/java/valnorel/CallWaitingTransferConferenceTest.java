package valnorel;

import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valnorel.android.context.ActionBroadcastReceiver;
import com.valnorel.android.incallui.InCallActivity;
import com.valnorel.android.phone.ValnorelApp;
import com.valnorel.android.ui.MainActivity;
import com.voxsun.www.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static valnorel.CallTests.*;

/**
 * More than one call: a second call ringing in during a call, swapping the two, merging them into
 * a conference, and transfers (blind, attended, and one the far end asks for).
 */
@RunWith(RobolectricTestRunner.class)
public class CallWaitingTransferConferenceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private RegisteredUser user;
    private ActivityController<InCallActivity> screen;

    @After
    public void stopService() throws Exception {
        // The far end hangs up what is left, and the screen closes, before the service stops.
        hangUpAllCalls();
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        stopEngine();
    }

    @Test
    public void waitingCallIsAnsweredHoldingTheFirstAndTheTwoAreSwapped() throws Exception {
        final Call first = connectCall("olga", "5555001");
        int id = VoipContext.getInstance().simulateIncomingCall(user.getUserId(), "Pia", "5555002");
        final Call second = waitForCall(id);
        // A call ringing in while one is up waits (4) beside the connected one.
        assertEquals(4, second.getState());
        assertEquals(2, first.getState());
        assertTrue(screen.get().findViewById(R.id.answer_and_dialpad_container_id).isShown());

        new com.valnorel.android.incallui.NotificationBroadcastReceiver().onReceive(app,
                new Intent("com.valnorel.android.incallui.ACTION_ANSWER_INCOMING_CALL"));
        waitUntil(() -> second.getState() == 2 && first.getState() == 6);
        assertTrue(first.isOnHold());
        assertEquals("5555002", text(R.id.call_card_name));
        assertEquals("5555001", text(R.id.secondary_call_name));

        screen.get().findViewById(R.id.secondary_call_info).performClick();
        waitUntil(() -> first.getState() == 2 && second.getState() == 6);
        assertEquals("5555001", text(R.id.call_card_name));
        assertEquals("5555002", text(R.id.secondary_call_name));
    }

    @Test
    public void heldCallsListTakesTheChosenCallOffHold() throws Exception {
        final Call first = connectCall("pete", "5555051");
        final Call second = answerWaitingCall("5555052");
        final Call third = answerWaitingCall("5555053");
        waitUntil(() -> first.getState() == 6 && second.getState() == 6 && third.getState() == 2);

        // Two held calls are more than the card's held slot shows: the card offers their list.
        assertTrue(screen.get().findViewById(R.id.held_calls_button).isShown());
        screen.get().findViewById(R.id.held_calls_button).performClick();
        idle(100);
        ListView held = (ListView) screen.get().findViewById(R.id.participant_list_id);
        assertTrue(held.isShown());
        assertEquals(2, held.getCount());
        for (int i = 0; i < held.getChildCount(); i++) {
            View row = held.getChildAt(i);
            if (row.getTag() == first) {
                row.findViewById(R.id.held_call_layout_id).performClick();
            }
        }
        waitUntil(() -> first.getState() == 2 && third.getState() == 6);
        assertEquals(6, second.getState());
    }

    @Test
    public void mergedCallsFormAConferenceWhoseListLetsOneParticipantGo() throws Exception {
        final Call[] merged = mergeTwoCalls("paul", "5555101", "5555102");
        final Call first = merged[0];
        final Call second = merged[1];
        assertEquals(app.getString(R.string.card_title_conf_call), text(R.id.call_card_name));
        assertEquals(app.getString(R.string.card_title_conf_call), text(R.id.call_card_state));

        // The card offers the conference's participant list.
        assertTrue(screen.get().findViewById(R.id.manage_conference_button).isShown());
        screen.get().findViewById(R.id.manage_conference_button).performClick();
        idle(100);
        ListView participants = (ListView) screen.get().findViewById(R.id.participant_list_id);
        assertTrue(participants.isShown());
        assertEquals(2, participants.getCount());
        View row = participants.getChildAt(0);
        final Call leaving = (Call) row.getTag();
        final Call staying = leaving == first ? second : first;
        row.findViewById(R.id.conference_caller_disconnect_id).performClick();
        waitUntil(() -> CallManager.getInstance().getCallById(leaving.getId()) == null);
        assertEquals(9, staying.getState());

        screen.get().onBackPressed();
        assertTrue(screen.get().findViewById(R.id.end_call_button).isShown());
        screen.get().findViewById(R.id.end_call_button).performClick();
        waitUntil(() -> CallManager.getInstance().getAllCalls().isEmpty());
        assertTrue(CallFactory.getInstance().isEmpty());
    }

    @Test
    public void separatingOneOfTwoConferenceCallsLeavesItLiveAndTheOtherHeld() throws Exception {
        final Call[] merged = mergeTwoCalls("wanda", "5555601", "5555602");
        screen.get().findViewById(R.id.manage_conference_button).performClick();
        idle(100);
        View row = ((ListView) screen.get().findViewById(R.id.participant_list_id)).getChildAt(0);
        final Call separated = (Call) row.getTag();
        final Call other = separated == merged[0] ? merged[1] : merged[0];
        row.findViewById(R.id.conference_caller_separate_id).performClick();
        // The bridge stops: both calls are held, then the separated one is taken off hold alone.
        waitUntil(() -> separated.getState() == 2 && !separated.isOnHold() && other.getState() == 6 && other.isOnHold());
        assertTrue(CallFactory.getInstance().isEmpty());
        screen.get().onBackPressed();
        idle(100);
        assertEquals(separated.getNumber(), text(R.id.call_card_name));
    }

    @Test
    public void transferTheFarEndAsksForCallsTheTargetOnceAccepted() throws Exception {
        final Call call = connectCall("rita", "5555201");
        VoipContext.getInstance().simulateTransferRequest(Integer.parseInt(call.getId()), "Sam", "5555202");
        waitUntil(() -> transferPrompt() != null);
        DialogFragment prompt = transferPrompt();
        assertTrue(((TextView) prompt.getDialog().findViewById(R.id.message)).getText().toString().contains("Sam"));

        prompt.getDialog().findViewById(R.id.button1).performClick();
        final Call[] target = new Call[1];
        waitUntil(() -> {
            for (Call other : CallManager.getInstance().getAllCalls()) {
                if ("5555202".equals(other.getNumber())) {
                    target[0] = other;
                }
            }
            return target[0] != null;
        });
        // The call to the target is dialled like any other; the transferred call waits on hold.
        assertEquals(5, target[0].getState());
        waitUntil(() -> call.getState() == 6);
        VoipContext.getInstance().simulateRemoteAnswer(Integer.parseInt(target[0].getId()));
        waitUntil(() -> target[0].getState() == 2);
        assertEquals("5555202", text(R.id.call_card_name));
    }

    @Test
    public void transferTheFarEndAsksForIsRefusedOnDecline() throws Exception {
        final Call call = connectCall("saul", "5555301");
        VoipContext.getInstance().simulateTransferRequest(Integer.parseInt(call.getId()), "Tom", "5555302");
        waitUntil(() -> transferPrompt() != null);

        transferPrompt().getDialog().findViewById(R.id.button2).performClick();
        waitUntil(() -> call.getVideoSession().getState() == CallSession.STATE_IDLE);
        idle(200);
        assertEquals(1, CallManager.getInstance().getAllCalls().size());
        assertEquals(2, call.getState());
    }

    @Test
    public void blindTransferSendsTheCallToTheNextNumberDialled() throws Exception {
        final Call call = connectCall("tina", "5555401");
        // The transfer button (in the overflow menu, where Valnorel Gold unlocks it) opens the
        // dialer for the transfer target.
        screen.get().findViewById(R.id.transfer_button_id).performClick();
        Intent dialer = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), dialer.getComponent().getClassName());
        assertEquals(2, ValnorelApp.getInstance().getEventBus().value);

        new ActionBroadcastReceiver().onReceive(app, ActionBroadcastReceiver.createCallIntent(app, "5555402", null, null)
                .putExtra("EXTRA_USER_ID", user.getUserId()));
        waitUntil(() -> CallManager.getInstance().getAllCalls().isEmpty());
        assertEquals("5555402", call.getVideoSession().getResultNumber());
        // Transfer mode lasts one dial: the next number is a new call again.
        assertEquals(1, ValnorelApp.getInstance().getEventBus().value);
    }

    @Test
    public void transferWithACallOnHoldJoinsTheTwoCalls() throws Exception {
        final Call first = connectCall("ugo", "5555501");
        int id = VoipContext.getInstance().simulateIncomingCall(user.getUserId(), "Vera", "5555502");
        final Call second = waitForCall(id);
        new com.valnorel.android.incallui.NotificationBroadcastReceiver().onReceive(app,
                new Intent("com.valnorel.android.incallui.ACTION_ANSWER_INCOMING_CALL"));
        waitUntil(() -> second.getState() == 2 && first.getState() == 6);

        screen.get().findViewById(R.id.transfer_button_id).performClick();
        waitUntil(() -> CallManager.getInstance().getAllCalls().isEmpty());
        assertEquals("5555501", second.getVideoSession().getResultNumber());
        // No dialer for a target was asked for.
        assertEquals(1, ValnorelApp.getInstance().getEventBus().value);
    }

    // ---- helpers

    /** A call from number rings in during the call and is answered from its notification. */
    private Call answerWaitingCall(String number) throws Exception {
        int id = VoipContext.getInstance().simulateIncomingCall(user.getUserId(), null, number);
        final Call call = waitForCall(id);
        waitUntil(() -> call.getState() == 4);
        new com.valnorel.android.incallui.NotificationBroadcastReceiver().onReceive(app,
                new Intent("com.valnorel.android.incallui.ACTION_ANSWER_INCOMING_CALL"));
        waitUntil(() -> call.getState() == 2);
        return call;
    }

    /** Two calls, the second answered while the first waits, merged from the card. */
    private Call[] mergeTwoCalls(String username, String number, String otherNumber) throws Exception {
        final Call first = connectCall(username, number);
        final Call second = answerWaitingCall(otherNumber);
        waitUntil(() -> first.getState() == 6);
        screen.get().findViewById(R.id.merge_button_id).performClick();
        // The engine takes the held call off hold as it joins: the card shows the conference live.
        waitUntil(() -> first.getState() == 9 && second.getState() == 9 && !first.isOnHold());
        idle(100);
        return new Call[]{first, second};
    }

    private DialogFragment transferPrompt() {
        return (DialogFragment) screen.get().getFragmentManager().findFragmentByTag("CallTransferRequestDialogFragment");
    }

    private String text(int id) {
        return ((TextView) screen.get().findViewById(id)).getText().toString();
    }

    private Call waitForCall(int id) throws Exception {
        final String callId = String.valueOf(id);
        waitUntil(() -> CallManager.getInstance().getCallById(callId) != null);
        return CallManager.getInstance().getCallById(callId);
    }

    /**
     * Dials the number from a new account, opens the in-call screen the app starts for it, and
     * lets the far end answer. The reveal of the outgoing call screen is a RenderThread animation,
     * which Robolectric does not run on SDK 35: its end is reported as the animator would.
     */
    private Call connectCall(String username, String number) throws Exception {
        user = startEngineWithAccount(username);
        new ActionBroadcastReceiver().onReceive(app, ActionBroadcastReceiver.createCallIntent(app, number, null, null)
                .putExtra("EXTRA_USER_ID", user.getUserId()));
        waitUntil(() -> CallManager.getInstance().getCallWithStateFive() != null);
        final Call call = CallManager.getInstance().getCallWithStateFive();
        screen = Robolectric.buildActivity(InCallActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        InCallPresenter.getInstance().onRevealFinished(screen.get().getSupportFragmentManager());
        waitUntil(() -> call.getState() == 10);
        VoipContext.getInstance().simulateRemoteAnswer(Integer.parseInt(call.getId()));
        waitUntil(() -> call.getState() == 2);
        shadowOf(app).clearNextStartedActivities();
        return call;
    }
}
