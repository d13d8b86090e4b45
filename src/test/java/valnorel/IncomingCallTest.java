/*
 * Tests the app's handling of a call that rings in, end to end under Robolectric. Each test starts
 * the engine with an account, has the engine simulate an incoming call, and then acts through
 * notification actions, the answer screen's pad, a broadcast receiver or a timed preference.
 * Progress is read from the call's numeric state in CallManager: 3 right after it rings in, 2 once
 * answered, 8 once ended. The helpers at the end find posted notifications by id and their actions
 * by title, drag the answer pad, and read the call log back as number=type/duration strings.
 */
package valnorel;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;

import com.valnorel.android.context.ActionBroadcastReceiver;
import com.valnorel.android.incallui.ClearMissedCallsService;
import com.valnorel.android.incallui.GlowPadWrapper;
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
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static valnorel.CallTests.*;

/**
 * A call that rings in: its notification and answer screen, answering from the notification and
 * from the answer pad, declining, missed calls with their notification and call log entries, and
 * auto-answer.
 */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {

    /**
     * Ids the app posts its notifications under: the ringing call, the call in progress and the
     * missed-call summary. notification(int) matches active notifications against them.
     */
    private static final int INCOMING_NOTIFICATION = 1287348;
    private static final int ONGOING_NOTIFICATION = 1287347;
    private static final int MISSED_NOTIFICATION = 1287349;

    /**
     * Its shadow records the activities the app starts, and its NotificationManager holds the
     * notifications the helpers look through.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs after each test, passing or failing, to stop the engine that startEngineWithAccount
     * started.
     */
    @After
    public void stopService() throws Exception {
        stopEngine();
    }

    @Test
    public void ringingCallIsAnnouncedAnsweredAndHungUpFromItsNotifications() throws Exception {
        RegisteredUser user = startEngineWithAccount("dora");
        // simulateIncomingCall returns the engine's int call id, and CallManager keys calls by its
        // decimal string, which waitForCall builds.
        int id = VoipContext.getInstance().simulateIncomingCall(user.getUserId(), "Carol", "5559876");
        final Call call = waitForCall(id, 3);

        Notification ringing = waitForNotification(INCOMING_NOTIFICATION);
        assertEquals(app.getString(R.string.notification_incoming_call),
                ringing.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Carol", ringing.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The ringing call starts InCallActivity. The test builds the screen from the very intent
        // the app sent, so the activity gets that intent's extras.
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(InCallActivity.class.getName(), shown.getComponent().getClassName());
        // setup() takes the activity through create, start and resume and makes it visible, which
        // the isShown() checks need.
        ActivityController<InCallActivity> screen = Robolectric.buildActivity(InCallActivity.class, shown).setup();
        idle(100);
        assertTrue(answerPad(screen).isShown());
        // The caller shows above the answer pad while the in-call buttons wait for the answer.
        assertTrue(screen.get().findViewById(R.id.call_card_name).isShown());

        // Sends the answer action's PendingIntent as a tap on the button would. Afterwards the
        // ringing notification must be gone and the ongoing one posted.
        action(ringing, app.getString(R.string.notification_action_answer)).actionIntent.send();
        waitUntil(() -> call.getState() == 2);
        Notification ongoing = waitForNotification(ONGOING_NOTIFICATION);
        assertEquals(app.getString(R.string.notification_ongoing_call),
                ongoing.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertNull(notification(INCOMING_NOTIFICATION));
        // The engine's report that the media runs comes after the answer; hung up before it, the
        // call would be taken for connected again (CallEventReceiver methodIds 6/7).
        idle(200);

        action(ongoing, app.getString(R.string.notification_action_end_call)).actionIntent.send();
        // Hanging up from the notification also reports code 2, the code the decline test reads as
        // our own refusal.
        waitUntil(() -> call.getState() == 8);
        assertEquals(2, call.getExtraInfo().getCode());
        // The call leaves CallManager only after reaching state 8, so the test waits again before
        // sending late reports for its id.
        waitUntil(() -> CallManager.getInstance().getCallById(call.getId()) == null);
        // Late engine reports for the call just removed are let go.
        VoipContext engine = VoipContext.getInstance();
        engine.onCallRingingBack(id);
        engine.onCallUnholdCompleted(id, null);
        engine.onCallTransferred(id, "Dan", "5550000", null);
        engine.onCallTransferAccepted(id);
        // Names id + 1 as the replacing call; the check below confirms that no such call was
        // created from a report about a removed call.
        engine.onCallReplaced(0, id, id + 1, "Carol", "5559876", null);
        idle(200);
        assertNull(CallManager.getInstance().getCallById(String.valueOf(id + 1)));
        assertNull(notification(ONGOING_NOTIFICATION));
        // With its only call gone, the screen must have finished itself.
        assertTrue(screen.get().isFinishing());
        // Pause, stop and destroy run in that order, following the activity lifecycle.
        screen.pause().stop().destroy();
    }

    @Test
    public void answerPadAnswersToTheRightAndDeclinesToTheLeft() throws Exception {
        RegisteredUser user = startEngineWithAccount("emil");
        int first = VoipContext.getInstance().simulateIncomingCall(user.getUserId(), "Fay", "5550101");
        final Call answered = waitForCall(first, 3);
        ActivityController<InCallActivity> screen =
                Robolectric.buildActivity(InCallActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        idle(100);
        // A drag of direction 1 goes to the right edge, which answers the call.
        drag(answerPad(screen), 1f);
        waitUntil(() -> answered.getState() == 2);
        // The first call must be gone from CallManager before the second rings, so that each has
        // its own screen.
        VoipContext.getInstance().simulateRemoteHangup(first);
        waitUntil(() -> CallManager.getInstance().getAllCalls().isEmpty());
        screen.pause().stop().destroy();

        int second = VoipContext.getInstance().simulateIncomingCall(user.getUserId(), "Gus", "5550102");
        final Call declined = waitForCall(second, 3);
        // getNextStartedActivity removes the intent it returns, so this one is the second call's,
        // not the first's.
        screen = Robolectric.buildActivity(InCallActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        idle(100);
        drag(answerPad(screen), -1f);
        // Our own refusal (code 2), which the engine reports with its cause.
        waitUntil(() -> declined.getState() == 8);
        assertEquals(2, declined.getExtraInfo().getCode());
        assertEquals("CALL_REJECTED", declined.getExtraInfo().getDescription());
        waitUntil(() -> CallManager.getInstance().getAllCalls().isEmpty());
        // Declined is not missed.
        assertNull(notification(MISSED_NOTIFICATION));
        screen.pause().stop().destroy();
    }

    @Test
    public void missedCallsAreCountedInOneNotificationUntilItIsSwipedAway() throws Exception {
        RegisteredUser user = startEngineWithAccount("finn");
        missCall(user, "5550201");
        Notification missed = waitForNotification(MISSED_NOTIFICATION);
        // missCall passes no name, so for a single missed call the number is the title and the
        // generic missed-call text is the body.
        assertEquals("5550201", missed.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(app.getString(R.string.notification_missedCallTitle),
                missed.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The first missed call offers calling back.
        assertEquals(2, missed.actions.length);
        // The first action is the call-back; its saved intent carries the number under
        // EXTRA_NUMBER and is addressed to ActionBroadcastReceiver.
        Intent callBack = shadowOf(missed.actions[0].actionIntent).getSavedIntent();
        assertEquals("5550201", callBack.getStringExtra("EXTRA_NUMBER"));
        assertEquals(ActionBroadcastReceiver.class.getName(), callBack.getComponent().getClassName());

        missCall(user, "5550202");
        // Read at once, with no wait: the second missed call has to update the same notification
        // id.
        missed = notification(MISSED_NOTIFICATION);
        // With two missed calls, the title becomes the count string filled in with 2.
        assertEquals(app.getString(R.string.notification_missedCallsMsg, 2),
                missed.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // Swiping the notification away starts the clearing service.
        Intent swiped = shadowOf(missed.deleteIntent).getSavedIntent();
        // create() then startCommand with flags 0 and startId 1 runs the service with the
        // notification's delete intent.
        Robolectric.buildService(ClearMissedCallsService.class, swiped).create().startCommand(0, 1);
        waitUntil(() -> notification(MISSED_NOTIFICATION) == null);
        // After clearing, the count starts over, so the next missed call shows alone with its own
        // number as the title.
        missCall(user, "5550203");
        missed = waitForNotification(MISSED_NOTIFICATION);
        assertEquals("5550203", missed.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void callLogTellsAnsweredFromMissedIncomingCalls() throws Exception {
        // The platform's call log answers here, as on a phone; the app checks it at its start.
        Robolectric.setupContentProvider(OutgoingCallTest.PlatformCallLog.class, CallLog.AUTHORITY);
        // Runs the app's start-time call log check by reflection, after the provider is
        // registered, so the check finds it.
        ReflectionHelpers.callInstanceMethod(app, "checkCallLogPermission");
        // Vibration off: the vibrator thread's SystemClock.sleep moves Robolectric's clock on.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_key_call_vibration), false).commit();
        RegisteredUser user = startEngineWithAccount("gail");

        int id = VoipContext.getInstance().simulateIncomingCall(user.getUserId(), "Ike", "5550501");
        final Call answered = waitForCall(id, 3);
        // Answers by calling the receiver directly with the answer action, without a
        // notification's PendingIntent.
        new com.valnorel.android.incallui.NotificationBroadcastReceiver().onReceive(app,
                new Intent("com.valnorel.android.incallui.ACTION_ANSWER_INCOMING_CALL"));
        waitUntil(() -> answered.getState() == 2);
        // Four seconds of main-looper time between answer and hang-up give the 4s duration checked
        // below. The missed call is never answered and logs 0s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        VoipContext.getInstance().simulateRemoteHangup(id);
        waitUntil(() -> CallManager.getInstance().getAllCalls().isEmpty());
        missCall(user, "5550502");

        // Two rows are expected, the answered call as INCOMING_TYPE and the missed one as
        // MISSED_TYPE, in date order.
        waitUntil(() -> callLogTypes().size() == 2);
        assertEquals("5550501=" + CallLog.Calls.INCOMING_TYPE + "/4s", callLogTypes().get(0));
        assertEquals("5550502=" + CallLog.Calls.MISSED_TYPE + "/0s", callLogTypes().get(1));
    }

    @Test
    public void autoAnswerPicksUpAfterTheSetDelay() throws Exception {
        // Vibration off: the ringer's vibrator thread paces itself with SystemClock.sleep, which
        // under Robolectric moves the shared clock on at once and would answer at once.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_key_call_vibration), false)
                .putBoolean(app.getString(R.string.pref_key_auto_answer_incoming_calls), true)
                .putString(app.getString(R.string.pref_key_answer_after), "3")
                .commit();
        RegisteredUser user = startEngineWithAccount("gwen");
        int id = VoipContext.getInstance().simulateIncomingCall(user.getUserId(), "Hal", "5550301");
        final Call call = waitForCall(id, 3);

        // 2500 ms of looper time stays short of the 3-second answer_after setting, so the call
        // must still be in state 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(3, call.getState());
        // One more second passes the 3-second mark, after which the auto-answer has to bring the
        // call to state 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        waitUntil(() -> call.getState() == 2);
        VoipContext.getInstance().simulateRemoteHangup(id);
        waitUntil(() -> CallManager.getInstance().getAllCalls().isEmpty());
    }

    @Test
    public void callRingingInWhileDialingOutIsTurnedAway() throws Exception {
        RegisteredUser user = startEngineWithAccount("hugo");
        // Starts an outgoing call from the receiver's call intent, with the user id added so that
        // it dials from this account.
        new ActionBroadcastReceiver().onReceive(app, ActionBroadcastReceiver.createCallIntent(app, "5550401", null, null)
                .putExtra("EXTRA_USER_ID", user.getUserId()));
        // The test takes the call in state 5 as the one dialing out.
        waitUntil(() -> CallManager.getInstance().getCallWithStateFive() != null);
        Call dialing = CallManager.getInstance().getCallWithStateFive();

        int id = VoipContext.getInstance().simulateIncomingCall(user.getUserId(), "Ida", "5550402");
        // A fixed wait rather than a condition, because the checks that follow are that nothing
        // appeared.
        idle(300);
        assertNull(CallManager.getInstance().getCallById(String.valueOf(id)));
        assertNull(notification(INCOMING_NOTIFICATION));
        // Only the dialing call is left; the incoming one was neither added nor announced.
        assertEquals(1, CallManager.getInstance().getAllCalls().size());

        // The test then expects answer() on the dialing call's resolved callable to leave no calls
        // at all.
        Call.resolveCallable(dialing).answer();
        waitUntil(() -> CallManager.getInstance().getAllCalls().isEmpty());
    }

    // ---- helpers

    /** A call from number rings and its caller gives up before anyone answers. */
    private void missCall(RegisteredUser user, String number) throws Exception {
        // A null name leaves the caller with only a number, which the missed notification then
        // shows as its title.
        int id = VoipContext.getInstance().simulateIncomingCall(user.getUserId(), null, number);
        waitForCall(id, 3);
        VoipContext.getInstance().simulateRemoteHangup(id);
        waitUntil(() -> CallManager.getInstance().getAllCalls().isEmpty());
        // Drops the InCallActivity intents the ring started, so a later getNextStartedActivity
        // does not return them.
        shadowOf(app).clearNextStartedActivities();
    }

    /** The app's call log, oldest first: number=type/duration. */
    private List<String> callLogTypes() {
        List<String> rows = new ArrayList<>();
        // Sorting by DATE ascending puts the earliest call first.
        Cursor cursor = app.getContentResolver().query(CallLogTable.CONTENT_URI, null, null, null,
                CallLog.Calls.DATE + " ASC");
        while (cursor.moveToNext()) {
            rows.add(cursor.getString(cursor.getColumnIndexOrThrow(CallLog.Calls.NUMBER)) + "="
                    + cursor.getInt(cursor.getColumnIndexOrThrow(CallLog.Calls.TYPE)) + "/"
                    + cursor.getLong(cursor.getColumnIndexOrThrow(CallLog.Calls.DURATION)) + "s");
        }
        cursor.close();
        return rows;
    }

    private static GlowPadWrapper answerPad(ActivityController<InCallActivity> screen) {
        View container = screen.get().findViewById(R.id.answer_and_dialpad_container_id);
        // The pad must be the container's first child; anything else there makes the cast throw.
        return (GlowPadWrapper) ((android.view.ViewGroup) container).getChildAt(0);
    }

    /** Drags the pad's handle from its middle to the edge: direction 1 right, -1 left. */
    private static void drag(GlowPadWrapper pad, float direction) {
        float x = pad.getWidth() / 2f;
        float y = pad.getHeight() / 2f;
        // Half the shorter side, signed by direction. For a 400x300 pad that is 150, so the drag
        // runs from (200,150) to (350,150) going right or to (50,150) going left.
        float reach = Math.min(pad.getWidth(), pad.getHeight()) / 2f * direction;
        // All events share one down time and step 50 ms apart, so the pad sees a single gesture:
        // down, a move halfway, a move to the end, then up at the end.
        long now = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x + reach / 2, y, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, x + reach, y, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, x + reach, y, 0));
    }

    private static Notification.Action action(Notification notification, String title) {
        for (Notification.Action action : notification.actions) {
            if (title.equals(action.title.toString())) {
                return action;
            }
        }
        // Failing here names the missing title, which fails the calling test.
        throw new AssertionError("no action " + title);
    }

    private Notification notification(int id) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only active notifications are searched, so a cancelled one reads as null.
        for (StatusBarNotification posted : shadowOf(manager).getActiveNotifications()) {
            if (posted.getId() == id) {
                return posted.getNotification();
            }
        }
        return null;
    }

    private Notification waitForNotification(final int id) throws Exception {
        waitUntil(() -> notification(id) != null);
        // Looks the notification up again, because the lambda's lookup result is not kept.
        return notification(id);
    }

    private Call waitForCall(int id, final int state) throws Exception {
        final String callId = String.valueOf(id);
        waitUntil(() -> {
            Call call = CallManager.getInstance().getCallById(callId);
            return call != null && call.getState() == state;
        });
        // Looks the call up again after the wait; a call removed in between would come back as
        // null.
        return CallManager.getInstance().getCallById(callId);
    }
}
