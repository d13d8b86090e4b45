/*
 * Calls VoipContext's engine callbacks directly and checks what the app makes of each. Call events
 * are caught as local broadcasts whose action is ACTION_PREFIX plus the event name, collected by a
 * receiver and read back in order with next. Certificate prompts are read from the activity starts
 * recorded on the instrumentation behind the Application the engine holds, not this test's.
 * Trusting a certificate in CertErrorActivity stops further prompts. Text messages are read from
 * the broadcasts recorded for this test's Application.
 */
package valnorel;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.valnorel.android.context.database.model.TLSCertInfoModelParcel;
import com.valnorel.android.ui.CertErrorActivity;
import com.voxsun.www.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The engine's callbacks as the app hears them: call events become the call-callback intents the
 * call screens act on, an untrusted server certificate asks the user, once, whether to trust it,
 * and a received text message is handed to the app's message receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineCallbackTest {

    private static final String ACTION_PREFIX = "com.voxsun.wwwCallbackIntentAction.";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Idles the main looper and sleeps 50 ms per round, for at most 50 rounds (about 2.5 s), until
     * count intents are heard. It returns the count-th one, so next(heard, 2) is the second, or
     * null on timeout.
     */
    private static Intent next(List<Intent> heard, int count) throws Exception {
        for (int i = 0; i < 50 && heard.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return heard.size() >= count ? heard.get(count - 1) : null;
    }

    @Test
    public void callEventsBecomeCallCallbackIntentsInEngineOrder() throws Exception {
        // A list that the receiver can append to while the test reads it.
        final List<Intent> heard = new CopyOnWriteArrayList<>();
        IntentFilter filter = new IntentFilter(ACTION_PREFIX + "CALL_STATE_CHANGED");
        filter.addAction(ACTION_PREFIX + "CALL_NETWORK_QUALITY_LEVEL_CHANGED");
        filter.addAction(ACTION_PREFIX + "CALL_ZRTP_SUCCESS");
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        };
        // Local broadcasts only; unregistered in finally so later tests do not feed this list.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        VoipContext engine = VoipContext.getInstance();
        try {
            // A call the app does not hold, so only the intents themselves are looked at.
            engine.onCallTerminatedWithCause(9001, NativeMediaApi.CAUSE_USER_BUSY);
            // Three events on call id 9001; the asserts below expect their intents in this same
            // order.
            engine.onCallNetworkQualityChanged(9001, ChannelType.E_CHANNEL_AUDIO, NetQuality.values()[0]);
            engine.onCallZrtpSuccess(9001, "session", true, false, true, null, "ab12", null, null, null, null);

            Intent ended = next(heard, 1);
            assertEquals(ACTION_PREFIX + "CALL_STATE_CHANGED", ended.getAction());
            // The methodId extra is pinned to 15 here and to 19 for the quality change.
            assertEquals(15, ended.getIntExtra("methodId", 0));
            assertEquals("9001", ended.getStringExtra("callId"));
            // The cause travels by name: CAUSE_USER_BUSY arrives as the text USER_BUSY, and the
            // call id arrives as a string.
            assertEquals("USER_BUSY", ended.getStringExtra("cause"));

            Intent quality = next(heard, 2);
            assertEquals(ACTION_PREFIX + "CALL_NETWORK_QUALITY_LEVEL_CHANGED", quality.getAction());
            assertEquals(19, quality.getIntExtra("methodId", 0));
            // The level travels as a Serializable, so the same enum constant compares equal.
            assertEquals(NetQuality.values()[0], quality.getSerializableExtra("networkQualityLevel"));

            Intent secured = next(heard, 3);
            assertEquals(ACTION_PREFIX + "CALL_ZRTP_SUCCESS", secured.getAction());
            assertEquals("ab12", secured.getStringExtra("zrtpSas"));
            assertTrue(secured.getBooleanExtra("zrtpPeerKnowsUs", false));
        } finally {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        }
    }

    /**
     * Where the activities the engine starts are recorded: it keeps the process's first
     * Application (in a test run, that of an earlier test), whose own thread records its starts.
     */
    private static Intent nextEngineStart() {
        // Reflection reaches the engine's private app field, then the ActivityThread behind its
        // base context, whose instrumentation shadow holds the starts.
        Context engineApp = ReflectionHelpers.getField(VoipContext.getInstance(), "app");
        ActivityThread thread = ReflectionHelpers.getField(((ContextWrapper) engineApp).getBaseContext(), "mMainThread");
        ShadowInstrumentation starts = shadowOf(thread.getInstrumentation());
        // Each call consumes one recorded start, so it returns the next intent, or null when none
        // is left.
        return ReflectionHelpers.callInstanceMethod(starts, "getNextStartedActivity");
    }

    @Test
    public void untrustedCertificateIsOfferedOnceAndTrustedOnesPass() throws Exception {
        VoipContext engine = VoipContext.getInstance();
        // The timestamp makes the certificate bytes new in each run, so no trust recorded earlier
        // in the process can match them.
        byte[] cert = ("-----BEGIN CERTIFICATE-----" + System.nanoTime()).getBytes(StandardCharsets.UTF_8);

        // A report with first argument 0 starts nothing; the same report with 1 below starts
        // CertErrorActivity.
        engine.onSecureCertError(0, "alice", "agent", "realm", "tls0.example", "tls0.example:5061", "bob", cert);
        assertNull(nextEngineStart());

        engine.onSecureCertError(1, "alice", "agent", "realm", "tls.example", "tls.example:5061", "bob", cert);
        Intent offer = nextEngineStart();
        assertEquals(CertErrorActivity.class.getName(), offer.getComponent().getClassName());
        // The certificate details arrive as a parcel under info_parcel, with the reported domain.
        TLSCertInfoModelParcel info = offer.getParcelableExtra("info_parcel");
        assertEquals("tls.example", info.getDomain());

        // The user trusts it.
        Activity activity = Robolectric.buildActivity(CertErrorActivity.class, offer).setup().get();
        // The question is shown as a dialog fragment whose message names the domain.
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("CertErrorDialogFragment");
        assertNotNull(dialog);
        assertTrue(((android.widget.TextView) dialog.getDialog().findViewById(R.id.message)).getText()
                .toString().contains("tls.example"));
        dialog.getDialog().findViewById(R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing button1 and idling finishes the activity.
        assertTrue(activity.isFinishing());

        // The same transport is not asked about again, nor is the trusted certificate elsewhere.
        engine.onSecureCertError(1, "alice", "agent", "realm", "tls.example", "tls.example:5061", "bob", cert);
        engine.onSecureCertError(1, "alice", "agent", "realm", "tls2.example", "tls2.example:5061", "bob", cert);
        // Neither repeat report started anything.
        assertNull(nextEngineStart());
    }

    @Test
    public void onlyPlainTextMessagesAreHandedToTheAppsMessageReceiver() {
        VoipContext engine = VoipContext.getInstance();
        byte[] body = "hello".getBytes(StandardCharsets.UTF_8);
        // Compared with a baseline count, so message broadcasts already in the recorded list do
        // not matter.
        int before = received().size();

        engine.onMessageReceived(1, 0, "sip:bob@sip.example", "Bob", "application/im-iscomposing+xml", body.length, body);
        // A composing indicator, not plain text, so no message broadcast is sent.
        assertEquals(before, received().size());

        engine.onMessageReceived(1, 0, "sip:bob@sip.example", "Bob", "text/plain", body.length, body);
        List<Intent> sent = received();
        assertEquals(before + 1, sent.size());
        // Addressed to this app: a receiver in the manifest gets no implicit broadcast (Android 8+).
        assertEquals(app.getPackageName(), sent.get(sent.size() - 1).getPackage());
    }

    /**
     * Keeps the application's recorded broadcasts that have the message-received action, in send
     * order.
     */
    private List<Intent> received() {
        List<Intent> messages = new java.util.ArrayList<>();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("com.valnorel.android.msg.transaction.SIP_MESSAGE_RECEIVED".equals(sent.getAction())) {
                messages.add(sent);
            }
        }
        return messages;
    }
}
