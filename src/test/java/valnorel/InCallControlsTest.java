package valnorel;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.graphics.ColorUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.CompoundButton;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.valnorel.android.context.ActionBroadcastReceiver;
import com.valnorel.android.incallui.InCallActivity;
import com.valnorel.android.phone.ValnorelApp;
import com.voxsun.www.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static valnorel.CallTests.*;

/**
 * The in-call buttons of a connected call: hold, mute, speaker, add call, the dialpad's DTMF
 * digits, call recording, the statistics dialog, a video offer from the far end, and the Valnorel
 * Gold lock on the overflow menu's transfer.
 */
@RunWith(RobolectricTestRunner.class)
public class InCallControlsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<InCallActivity> screen;
    private Call call;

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
    public void holdButtonHoldsTheCallAndTakesItOffHold() throws Exception {
        // The fourth theme, with a light page colour that the unchecked ovals take.
        ThemeStore.setCurrentThemeId(app, 4);
        ThemeStore.setUseTheme(app, true);
        ThemeColorResolver.getInstance().loadTheme(app);
        connectCall("ida", "5554001");
        CompoundButton hold = (CompoundButton) screen.get().findViewById(R.id.hold_button_id);
        // The word reads on the oval, whose colour is drawn at the middle of the button's left edge.
        android.view.View window = screen.get().getWindow().getDecorView();
        Bitmap drawn = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(drawn));
        Rect box = bounds(R.id.hold_button_id);
        assertTrue(ColorUtils.calculateContrast(hold.getCurrentTextColor(), drawn.getPixel(box.left + 3, box.centerY())) >= 4.5);

        hold.performClick();
        waitUntil(() -> call.getState() == 6);
        assertTrue(call.isOnHold());
        assertTrue(hold.isChecked());
        assertEquals(app.getString(R.string.card_title_on_hold), text(R.id.call_card_state));

        hold.performClick();
        waitUntil(() -> call.getState() == 2);
        assertFalse(call.isOnHold());
        assertFalse(hold.isChecked());
    }

    @Test
    public void muteButtonMuteKeyAndSpeakerLastUntilTheCallEnds() throws Exception {
        connectCall("jack", "5554002");
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

        CompoundButton mute = (CompoundButton) screen.get().findViewById(R.id.mute_button_id);
        mute.performClick();
        idle(100);
        assertTrue(audio.isMicrophoneMute());
        assertTrue(mute.isChecked());
        mute.performClick();
        idle(100);
        assertFalse(audio.isMicrophoneMute());
        // A headset's mute key mutes the microphone as well as the button.
        screen.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MUTE));
        idle(100);
        assertTrue(audio.isMicrophoneMute());
        assertTrue(mute.isChecked());
        // A second press unmutes, and a third mutes again.
        screen.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MUTE));
        idle(100);
        assertFalse(AudioRouteManager.getInstance().isMuted());
        assertFalse(mute.isChecked());
        screen.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MUTE));
        idle(100);
        assertTrue(AudioRouteManager.getInstance().isMuted());
        screen.get().findViewById(R.id.audio_button_id).performClick();
        idle(100);
        assertTrue(audio.isSpeakerphoneOn());
        assertTrue(((CompoundButton) screen.get().findViewById(R.id.audio_button_id)).isChecked());

        VoipContext.getInstance().simulateRemoteHangup(Integer.parseInt(call.getId()));
        waitUntil(() -> CallManager.getInstance().getAllCalls().isEmpty());
        assertFalse(audio.isMicrophoneMute());
        assertFalse(audio.isSpeakerphoneOn());
        assertFalse(AudioRouteManager.getInstance().isMuted());
    }

    @Test
    public void addCallMutesWhileAwayAndComingBackUnmutes() throws Exception {
        connectCall("jill", "5554012");
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The add button (in the overflow menu, where Valnorel Gold unlocks it) opens the dialer
        // and mutes this call meanwhile.
        screen.get().findViewById(R.id.add_button_id).performClick();
        idle(100);
        assertEquals(com.valnorel.android.ui.MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(audio.isMicrophoneMute());

        screen.pause().stop();
        screen.restart().start().resume();
        idle(100);
        assertFalse(audio.isMicrophoneMute());
        assertFalse(((CompoundButton) screen.get().findViewById(R.id.mute_button_id)).isChecked());
    }

    /** On a phone's height: on Robolectric's 470dp the dialpad does not fit under the call card. */
    @Test
    @Config(qualifiers = "h640dp")
    public void dialpadKeysAreSentToTheFarEndOneAfterTheOther() throws Exception {
        connectCall("kate", "5554003");
        screen.get().findViewById(R.id.dialpad_button_id).performClick();
        idle(100);
        ShadowLog.clear();
        // Key by key, as a user taps them: a tap's send and release run on a thread pool, so taps
        // in the same instant may be taken in another order.
        for (int key : new int[] {R.id.one, R.id.two, R.id.pound}) {
            screen.get().findViewById(key).performClick();
            idle(300);
        }

        assertEquals("12#", text(R.id.dtmf_digits));
        // The engine's trace of the tones it sent: 1, 2 and # (RFC 4733 event 11), in order.
        final List<String> sent = new ArrayList<>();
        waitUntil(() -> {
            sent.clear();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NativeMediaApi")) {
                if (item.msg.startsWith("event: dtmf ")) {
                    sent.add(item.msg.substring("event: dtmf ".length()));
                }
            }
            return sent.size() == 3;
        });
        assertEquals("[1, 2, 11]", sent.toString());

        // The "0" key's centre lies clear of the end-call button, and a finger tap there sends it once.
        Rect zero = bounds(R.id.zero);
        assertFalse(bounds(R.id.end_call_button).contains(zero.centerX(), zero.centerY()));
        android.view.View window = screen.get().getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, zero.centerX(), zero.centerY(), 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, zero.centerX(), zero.centerY(), 0));
        idle(300);
        assertEquals("12#0", text(R.id.dtmf_digits));
    }

    @Test
    public void recordingSettingRecordsFromConnectUntilTheButtonStopsIt() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("call_recording", true).commit();
        connectCall("leon", "5554004");
        final int id = Integer.parseInt(call.getId());
        waitUntil(() -> recording("5554004") != null);
        assertTrue(CallRecorder.isRecording(id));
        assertTrue(screen.get().findViewById(R.id.call_card_recording_icon).isShown());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Thread.sleep(1000);
        screen.get().findViewById(R.id.call_record_id).performClick();
        idle(100);
        assertFalse(CallRecorder.isRecording(id));
        assertFalse(screen.get().findViewById(R.id.call_card_recording_icon).isShown());
        // The engine closes the file with the recorded time: 16-bit mono at 8 kHz after a WAV
        // header of 44 bytes.
        waitUntil(() -> recording("5554004").length() > 44 + 8000);
    }

    @Test
    public void recordButtonRecordsWithDefaultSettings() throws Exception {
        connectCall("lina", "5554008");
        screen.get().findViewById(R.id.call_record_id).performClick();
        // The engine starts the recording by writing the file's WAV header.
        waitUntil(() -> recording("5554008") != null);
        assertTrue(CallRecorder.isRecording(Integer.parseInt(call.getId())));
    }

    @Test
    public void statisticsDialogShowsWhatTheEngineReports() throws Exception {
        connectCall("mona", "5554005");
        int id = Integer.parseInt(call.getId());
        // The engine's periodic report of the call's audio channel and of the far end's view.
        VoipContext.getInstance().onCallNetworkStatistics(id, ChannelType.E_CHANNEL_AUDIO,
                1200, 96000, 80000, 64000, 64000, 1180, 94400, 78000, 64000, 64000, 12, 20);
        VoipContext.getInstance().onRemoteNetworkStatistics(id, 30, 5, 7, 85);
        idle(200);

        openOverflowItem(R.id.call_statistics_id);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof NetworkStatisticsDialog && dialog.isShowing());
        assertEquals("1200", ((TextView) dialog.findViewById(R.id.totalInputPacketsValue)).getText().toString());
        assertEquals(CodecNameFormatter.getCodecName(call.getCallLog()),
                ((TextView) dialog.findViewById(R.id.network_statistics_codec_type)).getText().toString());
        assertTrue(((TextView) dialog.findViewById(R.id.currentRoundtripTimeMsValue)).getText().toString()
                .contains("85"));
    }

    @Test
    public void videoTheFarEndOffersIsAskedAboutAndDeclinedToStayAudio() throws Exception {
        connectCall("otto", "5554007");
        // The engine reports the far end's offer to add video (accepting needs the camera).
        VoipContext.getInstance().onCallResumed(Integer.parseInt(call.getId()));
        waitUntil(() -> videoPrompt() != null);
        assertEquals(3, call.getCallState());
        assertFalse(screen.get().findViewById(R.id.call_card_info).isShown());

        videoPrompt().getDialog().findViewById(R.id.button2).performClick();
        idle(100);
        assertEquals(0, call.getCallState());
        assertNull(videoPrompt());
        assertTrue(screen.get().findViewById(R.id.call_card_info).isShown());
        assertEquals(2, call.getState());
    }

    @Test
    public void videoOfferedOnConnectTurnsTheSpeakerOn() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_key_always_offer_video), true).commit();
        connectCall("olga", "5554009");
        waitUntil(() -> call.isVideoStarted());
        idle(100);
        // Route 8 is the speaker, which a video call takes by default.
        assertEquals(8, AudioRouteManager.getInstance().getAudioRoute());
    }

    @Test
    public void transferInTheOverflowMenuAsksForValnorelGold() throws Exception {
        connectCall("nils", "5554006");
        assertFalse(ValnorelApp.getInstance().isValnorelGoldPurchased());

        openOverflowItem(R.id.transfer_button_id);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        assertTrue(texts(dialog.getWindow().getDecorView())
                .contains(app.getString(R.string.get_valnorel_gold_dialog_message)));
        // Nothing was transferred: no dial screen for the target and the call goes on.
        assertEquals(1, ValnorelApp.getInstance().getEventBus().value);
        assertEquals(2, call.getState());
    }

    // ---- helpers

    /** Taps the overflow button, then the menu row of the button with the given id. */
    private void openOverflowItem(int buttonId) throws Exception {
        screen.get().findViewById(R.id.overflow_button_id).performClick();
        idle(100);
        ListPopupWindow menu = ShadowListPopupWindow.getLatestListPopupWindow();
        assertNotNull(menu);
        assertTrue(menu.isShowing());
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            if (((android.view.View) menu.getListView().getAdapter().getItem(i)).getId() == buttonId) {
                menu.performItemClick(i);
                idle(100);
                return;
            }
        }
        throw new AssertionError("not in the overflow menu");
    }

    private android.app.DialogFragment videoPrompt() {
        return (android.app.DialogFragment) screen.get().getFragmentManager()
                .findFragmentByTag("VideoRequestDialogController");
    }

    private static List<String> texts(android.view.View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private File recording(String number) {
        File[] files = new File(ValnorelApp.getCallRecordingsDir()).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().contains(number)) {
                    return file;
                }
            }
        }
        return null;
    }

    /** Where the view is drawn in its window. */
    private Rect bounds(int id) {
        android.view.View view = screen.get().findViewById(id);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    private String text(int id) {
        return ((TextView) screen.get().findViewById(id)).getText().toString();
    }

    /**
     * Dials the number from a new account, opens the in-call screen the app starts for it, and
     * lets the far end answer. The reveal of the outgoing call screen is a RenderThread animation,
     * which Robolectric does not run on SDK 35: its end is reported as the animator would.
     */
    private void connectCall(String username, final String number) throws Exception {
        RegisteredUser user = startEngineWithAccount(username);
        new ActionBroadcastReceiver().onReceive(app, ActionBroadcastReceiver.createCallIntent(app, number, null, null)
                .putExtra("EXTRA_USER_ID", user.getUserId()));
        waitUntil(() -> CallManager.getInstance().getCallWithStateFive() != null);
        call = CallManager.getInstance().getCallWithStateFive();
        Intent shown = shadowOf(app).getNextStartedActivity();
        screen = Robolectric.buildActivity(InCallActivity.class, shown).setup();
        InCallPresenter.getInstance().onRevealFinished(screen.get().getSupportFragmentManager());
        waitUntil(() -> call.getState() == 10);
        VoipContext.getInstance().simulateRemoteAnswer(Integer.parseInt(call.getId()));
        waitUntil(() -> call.getState() == 2);
    }
}
