/*
 * Connects a native VoIP engine to the Android app through a single process-wide instance that is
 * created when the class loads. At startup it configures the engine from preferences and
 * resources: ports, audio tuning, codecs, TLS settings and CA certificates. Most call events are
 * wrapped in a Runnable, queued through post() and sent as LocalBroadcastManager intents tagged
 * with a numeric methodId. Account, presence and probe events go directly to per-user listeners,
 * the app session listener or registered probe objects. Probe sessions and listeners live in
 * SparseArrays guarded by probeLock and listenerLock. Outgoing SIP messages keep their delivery
 * PendingIntent in a map until the sent or failed callback arrives.
 */
package valnorel;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;

import com.voxsun.www.R;
import com.valnorel.android.context.database.model.NetworkStatisticParcel;
import com.valnorel.android.context.database.model.RemoteNetworkStatisticsDataParcel;
import com.valnorel.android.context.database.model.TLSCertInfoModelParcel;
import com.valnorel.android.msg.transaction.SipMessage;
import com.valnorel.android.phone.PollEventsService;
import com.valnorel.android.phone.ValnorelApp;
import com.valnorel.android.ui.CertErrorActivity;
import com.valnorel.android.ui.DeactivateApplicationActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.Executor;

public class VoipContext extends NativeMediaApi {
    public static final String NO_MORE_CERTS_MESSAGE = "No more prepaid certificates";
    public static final String CACHE_DIR_NAME = "cache";
    private static final int BUFFER_SIZE = 20480;
    private static final String LOG_TAG = "VoipContext";
    private static final String TEXT_PLAIN_TYPE = "text/plain";
    private static final String CALL_RECORDING_DIR_NAME = "call_recording";
    /**
     * Built eagerly when the class loads, so the constructor runs at that point and dereferences
     * ValnorelApp.getInstance(); the application object must already exist the first time
     * VoipContext is touched.
     */
    private static final VoipContext INSTANCE = new VoipContext();
    /**
     * Evaluated once at class load, so a debug level changed later does not switch the extra
     * logging in this class on or off.
     */
    private static final boolean DBG = ValnorelApp.getDebugLevel() >= 1;
    private final AccountDatabase engine;
    /**
     * Maps the native session id returned by createSession to its probe; every read and write in
     * this class happens inside synchronized (probeLock).
     */
    private final SparseArray<ProbeSipTransport> probeSessions = new SparseArray<>();
    private final Object probeLock = new Object();
    private final Object listenerLock = new Object();
    /**
     * Per-user call listeners keyed by user id; every access goes through listenerLock so engine
     * callbacks and registerListener can run on different threads.
     */
    private final SparseArray<CallEventListener> listeners = new SparseArray<>();
    /**
     * Set once the first external-audio request creates an AudioPlaybackListener, so later
     * requests do not create a second one.
     */
    protected boolean externalAudioStarted = false;
    /**
     * Receives every Runnable passed to post(); the constructor pairs it with an
     * ActionQueueConsumer, so callback broadcasts run off the engine's calling thread.
     */
    private ActionQueue workerExecutor;
    private Context context;
    private WakeLockHolder wakeLockHelper;
    private DebugLogWatcher logWatcher;
    /**
     * Holds transport strings, not certificate data: onSecureCertError adds the transport after
     * opening the certificate error screen and returns early when that transport is already
     * present.
     */
    private Set<String> acceptedCertificates;
    /**
     * Message id to delivery PendingIntent, filled by sendSipMessage and drained by
     * notifyMessageStatus; both sides synchronize on this map object itself.
     */
    private Map<Integer, PendingIntent> pendingIntents;
    /**
     * Stays null until the first onUserHeaderFieldsReceived, so getUserHeaderFields can return
     * null.
     */
    private Map<Integer, Map<String, String[]>> userHeaderFields;
    private Map<Integer, Map<String, String[]>> callHeaderFields;
    private WakeupTimer transport;
    private ValnorelApp app;
    private CallbackExecutor callbackExecutor;
    /**
     * Every port handed out by allocateRandomPort is added here and nothing in this class removes
     * it, so a port number is handed out at most once while this instance lives.
     */
    private Set<Integer> usedPorts;
    /**
     * One instance shared by all onCallFailed calls; a listener that keeps the reference sees it
     * overwritten by the next failure.
     */
    private Q931Message errorInfo;

    /**
     * The order matters: context has to be set before the WakeLockHolder is built from its
     * PowerManager, and the account registry is cleared so no stale accounts survive into a new
     * instance.
     */
    private VoipContext() {
        this.acceptedCertificates = new HashSet<>();
        this.app = ValnorelApp.getInstance();
        this.pendingIntents = new HashMap<>();
        this.callbackExecutor = new CallbackExecutor();
        this.usedPorts = new HashSet<>();
        this.errorInfo = new Q931Message();
        this.accountRegistry = AccountRegistry.getInstance();
        this.accountRegistry.clear();
        this.engine = AccountDatabase.getInstance();

        this.context = ValnorelApp.getInstance().getApplicationContext();

        this.wakeLockHelper = new WakeLockHolder(
                (PowerManager) this.context.getSystemService("power"));
        this.workerExecutor = new ActionQueue();
        // The consumer is not kept in a field; it is only given the queue that post() fills.
        new ActionQueueConsumer(this.workerExecutor);
    }

    /**
     * Creates the WakeupTimer on the first call and returns that same object afterwards, sharing
     * the callbackExecutor handler thread.
     */
    public WakeupTimer getTransport() {
        if (this.transport == null)
            this.transport = new WakeupTimer(this.context, this.callbackExecutor);
        return this.transport;
    }

    @Override
    public void initDefaultConfiguration() {
        Log2.log("VoipContext", "initDefaultConfiguration");
        SharedPreferences prefs = this.app.getPrefs();
        Context context = this.app.getApplicationContext();

        // The dump directory is set only when the send_debug_mail resource flag is on; otherwise
        // the base default stays.
        if (this.app.getResources().getBoolean(R.bool.send_debug_mail))
            setDumpDirectory(ValnorelApp.getDumpDir());

        super.initDefaultConfiguration();

        setAudioParams(AudioPlaybackListener.getSampleRate(),
                AudioPlaybackListener.getBufferSize());

        // loadCaCertificates returns null if the bundled asset cannot be read, and that null is
        // passed on unchanged; certificates stored in the database are then added one by one.
        setCaCertificates(loadCaCertificates());
        pushCaCertificates();

        // Echo cancellation, gain control and noise suppression all default to on when the user
        // never stored a preference.
        setEchoCancellation(prefs.getBoolean(
                context.getText(R.string.pref_key_echo_cancellation).toString(), true));

        setAutomaticGainControl(prefs.getBoolean(
                context.getText(R.string.pref_key_automatic_gain_control).toString(), true));

        setNoiseSuppression(prefs.getBoolean(
                context.getText(R.string.pref_key_noise_suppression).toString(), true));

        setDetailedErrors(context.getResources().getBoolean(R.bool.enable_detailed_errors));

        applyDefaults();

        // Strong ciphers default to off, and the protocol suite defaults to the string form of
        // SslConfig.sslMethod when the preference is unset.
        boolean userStrongCiphers = prefs.getBoolean(context.getText(
                R.string.pref_key_security_use_only_strong_ciphers).toString(), false);
        String secureSuite = prefs.getString(context.getText(
                R.string.pref_key_security_protocol_suite).toString(), SslConfig.sslMethod.toString());

        Log2.log("VoipContext", "sipInitTls config: useOnlyStrongCiphers - " + String.valueOf(userStrongCiphers) + ", SecureSuite - " + secureSuite);

        try {
            // If the first attempt throws ServiceException, the TLS port is reset and the setup is
            // tried exactly once more; a second failure is not caught here and leaves this method.
            configureTls(userStrongCiphers, secureSuite);
        } catch (ServiceException e) {
            Log2.log("VoipContext", "Reset the port because of failure to initialize");
            resetPort(getTlsPort());
            configureTls(userStrongCiphers, secureSuite);
        }

        // The folder name is appended directly to homeFolder, so homeFolder has to supply the
        // trailing separator.
        setCacheDirectory(ValnorelApp.getInstance().homeFolder + CACHE_DIR_NAME);

        // A stored value of 0, which is also the default, turns speaker gain off; any other value
        // turns it on and applies that value, for example 6 gives enableSpeakerGain(true) then
        // setSpeakerGain(6).
        int speakerGain = prefs.getInt("speaker_g\u0430in", 0);
        if (speakerGain == 0) {
            enableSpeakerGain(false);
        } else {
            enableSpeakerGain(true);
            setSpeakerGain(speakerGain);
        }

        UiUtils.onResumeCheck();
    }

    @Override
    public void initCodecs() {
        Log2.log("VoipContext", "initCodecs");
        List audioCodecs = this.engine.getGeneralAudioCodecs();
        int count = audioCodecs.size();
        for (int i = 0; i < count; ++i) {
            Codec entry = (Codec) audioCodecs.get(i);

            if ((entry.active) && (entry.enabled)) {
                addCodec(CodecType.fromName(entry.encoding));
            }
        }

        addCodec(CodecType.CODEC_TEL_EVENT);
    }

    @Override
    public boolean isReliableProvisionalEnabled() {
        return this.context.getResources().getBoolean(R.bool.enable_reliable_provisional);
    }

    @Override
    public void onRegistrationStateChanged(int userId, String someString, int someInt1, int someInt2) {
        CallEventListener listener = getListener(userId);

        if (listener != null)
            listener.onCallStarted(userId);
    }

    @Override
    public void onUserRemoved(int userId) {
        if (isSipHeaderDumpEnabled()) {
            if (this.userHeaderFields != null) {
                this.userHeaderFields.remove(userId);
            }

            if (this.callHeaderFields != null) {
                this.callHeaderFields.remove(userId);
            }
        }

        CallEventListener listener = getListener(userId);

        if (listener != null)
            listener.onCallEnded(userId);

        AccountManager.getInstance().cleanupRemovedUser(userId);
    }

    @Override
    public void onCallFailed(int userId, int callsNumber, int causeCode) {
        try {
            if (this.context.getResources().getBoolean(R.bool.enable_detailed_errors)) {
                NativeMediaApi.ErrorInfo info = getErrorInfo(causeCode);

                this.errorInfo.setMessage(info.getMessage());
                this.errorInfo.setCode(info.errorCode);
            } else {
                String msg = this.engine.getCauseByCode(causeCode);

                this.errorInfo.setMessage(msg);
                this.errorInfo.setCode(causeCode);
            }

            CallEventListener listener = getListener(userId);

            if (listener != null)
                listener.onError(userId, this.errorInfo);

            AccountManager.getInstance().cleanupRemovedUser(userId);
        } catch (ServiceException e) {
            AppUtils.logException("VoipContext", e);
        }

        UiUtils.onContextReady(this.context);
    }

    @Override
    public void onCallDetail(int userId, int callId, int causeCode) {
        // Passes the raw cause code on to the per-user listener without any lookup; callId is not
        // forwarded.
        CallEventListener listener = getListener(userId);

        if (listener != null)
            listener.onCallCause(userId, causeCode);
    }

    @Override
    public void onMessagesWaiting(int userId, int msgsWaitingNumber, int unspecified, int newMsgCount, int oldMsgCount, int oldMsgsWaitingNumber, String mwiBody) {
        Log2.log("VoipContext", "onMessagesWaiting userId=" + userId);
    }

    @Override
    public void onCallIncoming(final int userId, final int callId, final String peer) {
        post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("com.voxsun.wwwCallbackIntentAction.CALL_STATE_CHANGED");

                intent.putExtra("methodId", 1);
                intent.putExtra("callId", String.valueOf(callId));
                intent.putExtra("peer", peer);
                intent.putExtra("userId", userId);

                VoipContext.this.broadcastCallback(intent);
            }
        });
    }

    @Override
    public void onCallAnswered(final int userId, final int callId, final String peer, final String peer_number, final String someString, final String someString2, final int someInt) {
        post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("com.voxsun.wwwCallbackIntentAction.CALL_STATE_CHANGED");

                intent.putExtra("methodId", 2);
                intent.putExtra("callId", String.valueOf(callId));
                intent.putExtra("peer", peer);
                intent.putExtra("userId", userId);
                intent.putExtra("peer_number", peer_number);

                VoipContext.this.broadcastCallback(intent);
            }
        });
    }

    @Override
    public void onCallCodecChanged(final int callId, final CodecType audioCodecType,
                                   final CodecParams params) {
        post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("com.voxsun.wwwCallbackIntentAction.CALL_STATE_CHANGED");

                intent.putExtra("methodId", 6);
                intent.putExtra("callId", String.valueOf(callId));
                intent.putExtra("audio_codec", audioCodecType);

                VoipContext.this.broadcastCallback(intent);
            }
        });
    }

    @Override
    public void onCallAudioCodecSelected(final int callId, final CodecType audioCodecTyp) {
        post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("com.voxsun.wwwCallbackIntentAction.CALL_STATE_CHANGED");

                intent.putExtra("methodId", 7);
                intent.putExtra("callId", String.valueOf(callId));
                intent.putExtra("audio_codec", audioCodecTyp);

                VoipContext.this.broadcastCallback(intent);
            }
        });
    }

    @Override
    public void onCallCodecUpdated(final int callId, final CodecType audioCodecType) {
        post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("com.voxsun.wwwCallbackIntentAction.CALL_STATE_CHANGED");

                intent.putExtra("methodId", 24);
                intent.putExtra("callId", String.valueOf(callId));
                intent.putExtra("audio_codec", audioCodecType);

                VoipContext.this.broadcastCallback(intent);
            }
        });
    }

    @Override
    public void onCallHoldStarted(final int callId) {
        post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("com.voxsun.wwwCallbackIntentAction.CALL_STATE_CHANGED");

                intent.putExtra("methodId", 3);
                intent.putExtra("callId", String.valueOf(callId));

                VoipContext.this.broadcastCallback(intent);
            }
        });
    }

    @Override
    public void onCallFailedWithCause(final int callId, final int causeCode) {
        post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("com.voxsun.wwwCallbackIntentAction.CALL_STATE_CHANGED");

                intent.putExtra("methodId", 8);
                intent.putExtra("callId", String.valueOf(callId));

                try {
                    NativeMediaApi.ErrorInfo info = VoipContext.this.getErrorInfo(causeCode);

                    // When getErrorInfo throws, the intent still goes out but without a cause
                    // extra, so receivers must allow for it being absent.
                    intent.putExtra("cause", info.causeCode);
                } catch (ServiceException e) {
                }

                VoipContext.this.broadcastCallback(intent);
            }
        });
    }

    @Override
    public void onCallProceeding(final int callId) {
        post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("com.voxsun.wwwCallbackIntentAction.CALL_STATE_CHANGED");

                intent.putExtra("methodId", 4);
                intent.putExtra("callId", String.valueOf(callId));

                VoipContext.this.broadcastCallback(intent);
            }
        });
    }

    @Override
    public void onCallRingingBack(final int callId) {
        post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("com.voxsun.wwwCallbackIntentAction.CALL_STATE_CHANGED");

                intent.putExtra("methodId", 5);
                intent.putExtra("callId", String.valueOf(callId));

                VoipContext.this.broadcastCallback(intent);
            }
        });
    }

    @Override
    public void onCallRejectedWithCause(final int callId, final int causeCode) {
        post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("com.voxsun.wwwCallbackIntentAction.CALL_STATE_CHANGED");

                intent.putExtra("methodId", 9);
                intent.putExtra("callId", String.valueOf(callId));

                try {
                    NativeMediaApi.ErrorInfo info = VoipContext.this.getErrorInfo(causeCode);

                    intent.putExtra("cause", info.causeCode);
                } catch (ServiceException e) {
                }

                VoipContext.this.broadcastCallback(intent);
            }
        });
    }

    @Override
    public void onCallTransferred(final int callId, final String transferName, final String transferNumber, final String transferAddress) {
        post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("com.voxsun.wwwCallbackIntentAction.CALL_STATE_CHANGED");

                intent.putExtra("methodId", 13);
                intent.putExtra("callId", String.valueOf(callId));
                intent.putExtra("transfer_name", transferName);
                intent.putExtra("transfer_number", transferNumber);

                VoipContext.this.broadcastCallback(intent);
            }
        });
    }

    @Override
    public void onCallTransferAccepted(final int callId) {
        post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("com.voxsun.wwwCallbackIntentAction.CALL_STATE_CHANGED");

                intent.putExtra("methodId", 14);
                intent.putExtra("callId", String.valueOf(callId));

                VoipContext.this.broadcastCallback(intent);
            }
        });
    }

    @Override
    public void onCallTerminatedWithCause(final int callId, final int causeCode) {
        post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("com.voxsun.wwwCallbackIntentAction.CALL_STATE_CHANGED");

                intent.putExtra("methodId", 15);
                intent.putExtra("callId", String.valueOf(callId));

                try {
                    NativeMediaApi.ErrorInfo info = VoipContext.this.getErrorInfo(causeCode);

                    intent.putExtra("cause", info.causeCode);
                } catch (ServiceException e) {
                }

                VoipContext.this.broadcastCallback(intent);
            }
        });
    }

    @Override
    public void onCallDtmfReceived(int callId, DtmfTone digit) {
        Log2.log("VoipContext", "onCallRecvDTMF callId=" + callId);
    }

    @Override
    public void sendDtmf(int callId, int dtmfTone) {
        Log2.log("VoipContext", "onCallRecvDTMF callId=" + callId);
        Call call = CallManager.getInstance().getCallById(String.valueOf(callId));

        RegisteredUser curRegisteredUser = call.getContactInfo();
        try {
            curRegisteredUser.getDtmfSender().sendNext();
        } catch (ServiceException e) {
            Log2.log("VoipContext", "Failed to send DTMF");
        }
    }

    @Override
    public void onAudioCodecChanged(int callId, CodecType audioCodecType) {
        Log2.log("VoipContext", "audioCodec: " + audioCodecType.toString());
    }

    @Override
    public void onCallDisconnectedWithCause(final int callId, final int causeCode) {
        post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("com.voxsun.wwwCallbackIntentAction.CALL_STATE_CHANGED");

                intent.putExtra("methodId", 10);
                intent.putExtra("callId", String.valueOf(callId));

                try {
                    NativeMediaApi.ErrorInfo info = VoipContext.this.getErrorInfo(causeCode);

                    intent.putExtra("cause", info.causeCode);
                } catch (ServiceException e) {
                }

                VoipContext.this.broadcastCallback(intent);
            }
        });
    }

    @Override
    public void onUnknownCallReceived(final int callId, final String peer, final String peer_number, final String someString,
                                      final String someString2) {
        Log2.log("VoipContext", "callId=" + callId);

        if (this.app.getResources().getBoolean(R.bool.accept_unknown_calls))
            post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent("com.voxsun.wwwCallbackIntentAction.CALL_STATE_CHANGED");

                    intent.putExtra("methodId", 26);
                    intent.putExtra("callId", String.valueOf(callId));
                    intent.putExtra("peer", peer);
                    intent.putExtra("peer_number", peer_number);

                    VoipContext.this.broadcastCallback(intent);
                }
            });
    }

    @Override
    public void onCallUrlReceived(int callId, String someString) {
        Log2.log("VoipContext", " - onCallRecvURL");
    }

    @Override
    public void onCallTextReceived(int callId, String someString) {
        Log2.log("VoipContext", " - onCallRecvText");
    }

    @Override
    public void onCallRedirected(int callId, String someString, String someString2, String someString3) {
        Log2.log("VoipContext", " - onCallRedirected");
    }

    @Override
    public void onCallReplaced(final int scenarioId, final int oldCallId, final int newCallId, final String peer, final String peerNumber, final String address) {
        post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("com.voxsun.wwwCallbackIntentAction.CALL_STATE_CHANGED");

                intent.putExtra("methodId", 16);
                intent.putExtra("oldCallId", String.valueOf(oldCallId));
                intent.putExtra("newCallId", String.valueOf(newCallId));
                intent.putExtra("peer", peer);
                intent.putExtra("peer_number", peerNumber);

                VoipContext.this.broadcastCallback(intent);
            }
        });
    }

    @Override
    public void onExternalAudioRequested() {
        Log2.log("VoipContext", " - onExternalAudioRequested");
        if (!this.externalAudioStarted) {
            this.externalAudioStarted = true;
            new AudioPlaybackListener(this);
        }
    }

    @Override
    public void onExternalAudioSamples(short[] audio) {
    }

    @Override
    public void onCallPeerUpdated(final int userId, final String someString, final int peerUpdateValue) {
        post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("com.voxsun.wwwCallbackIntentAction.CALL_STATE_CHANGED");

                intent.putExtra("methodId", 25);
                intent.putExtra("userId", String.valueOf(userId));
                intent.putExtra("peer", someString);

                VoipContext.this.broadcastCallback(intent);
            }
        });
    }

    @Override
    public void onCallIgnored(int callId) {
    }

    @Override
    public void sendDtmfToActiveCall(int dtmfTone) {
        Call currentCall = CallManager.getInstance().getActiveCall();

        if (currentCall != null) {
            RegisteredUser curRegisteredUser = currentCall.getContactInfo();
            try {
                curRegisteredUser.getDtmfSender().sendNext();

            } catch (ServiceException e) {
                Log2.log("VoipContext", "Failed to send DTMF e=" + e);
            }
        }
    }

    @Override
    public void onCallPrivacyChanged(int callId, LibResult status, int privacy) {
    }

    @Override
    public void onLicenseResult(DownloadResult resultCode, String resultMsg, String someString, String someString2, String someString3, String someString4, String someString5) {
        boolean turnOffApplication = false;
        if (resultCode == DownloadResult.SUCCESS) {
            unlockAccounts();
            UiUtils.onPauseCheck();
            setPrepaidLimitReached(false);
        } else if ((resultCode == DownloadResult.FAILED) && (resultMsg.equals(NO_MORE_CERTS_MESSAGE))) {
            lockAccounts();
            setPrepaidLimitReached(true);
            // The app is shut off only for the cert_limited_version build, and the static
            // deactivation flag below keeps the activity from being launched a second time.
            if (this.context.getResources().getBoolean(R.bool.cert_limited_version))
                turnOffApplication = true;
        } else {
            lockAccounts();
        }

        if ((turnOffApplication) && (!DeactivateApplicationActivity.isDeactivationActive())) {
            Intent intent = new Intent(this.context, DeactivateApplicationActivity.class);
            // The flag is needed because the activity is started from the application context, not
            // from an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            DeactivateApplicationActivity.setDeactivationActive(true);
        }
    }

    private void lockAccounts() {
        // Null entries in the product list are skipped rather than dereferenced.
        for (Product product : FeatureFlags.getProducts()) {
            if (product != null)
                product.getLock().lock();
        }
    }

    private void unlockAccounts() {
        for (Product product : FeatureFlags.getProducts()) {
            if (product != null)
                product.getLock().unlock();
        }
    }

    private void setPrepaidLimitReached(boolean status) {
        // The flag is written only for the cert_limited_version build; in other builds apply()
        // commits an empty edit.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.app).edit();
        if (this.context.getResources().getBoolean(R.bool.cert_limited_version))
            editor.putBoolean("is_prepaid_licenses_limit_reached", status);
        editor.apply();
    }

    @Override
    public void onContactUpdated(int someInt1, String someString, String someString2, String someString3) {
    }

    @Override
    public void onContactStateChanged(int userId, int contactId, ContactState contactState, String note) {
        Log2.log("VoipContext", " - onContactStatus");
        // Inside this class the simple name CallEventListener means the nested interface, so the
        // package-level listener type has to be written in full.
        valnorel.CallEventListener listener = this.app.getAppSession();

        if (listener != null) {
            listener.onCallState(userId, contactId, contactState, note);
        }

        if (DBG)
            Log2.log("VoipContext",
                    "userId=" + userId + " contactId=" + contactId + " contactState=" + contactState + " note=" + note);
    }

    @Override
    public void onContactTerminated(int userId, int contactId, RejectionReason rejectionType, String reason) {
        Log2.log("VoipContext", " - onContactTerminated");
        valnorel.CallEventListener listener = this.app.getAppSession();

        if (listener != null) {
            listener.onCallMedia(userId, contactId, rejectionType, reason);
        }

        if (DBG)
            Log2.log("VoipContext",
                    "userId=" + userId + " contactId=" + contactId + " rejectionType=" + rejectionType + " reason=" + reason);
    }

    @Override
    public void onContactRetrying(int userId, int contactId) {
        Log2.log("VoipContext", " - onContactRetrying");
        valnorel.CallEventListener listener = this.app.getAppSession();
        if (listener != null) {
            listener.onRegistrationChanged(userId, contactId);
        }

        if (DBG)
            Log2.log("VoipContext", "userId=" + userId + " contactId=" + contactId);
    }

    @Override
    public void onMessageReceived(int accountId, int messageType, String messageSender, String address, String messageContent, int msgLength, byte[] messageBody) {
        Log2.log("VoipContext", " - onMessageReceived");
        if (DBG) {
            Log2.log("VoipContext",
                    "userId=" + accountId + " contactId=" + messageType + " contactPhone=" + messageSender + " contactName=" + address + " contentType=" + messageContent + " contentLength=" + msgLength + " body=" + messageBody);
        }
        if ((FeatureFlags.isSipMessagingEnabled()) && (messageContent.equals("text/plain"))) {
            Intent intent = new Intent("com.valnorel.android.msg.transaction.SIP_MESSAGE_RECEIVED");

            SipMessage msg = new SipMessage();
            msg.accountId = accountId;
            msg.messageType = messageType;
            // The sender goes into address and the address argument goes into subject; receivers
            // read them under those names.
            msg.address = messageSender;
            msg.subject = address;
            // The raw body bytes are decoded as UTF-8; the messageContent string is used only for
            // the type check.
            msg.body = StringUtils.decodeUtf8(messageBody);

            intent.putExtra("message", msg);
            // Addressed to the app: SipMessageReceiver is in the manifest, which gets no implicit
            // broadcast.
            intent.setPackage(this.app.getPackageName());
            this.app.sendBroadcast(intent);
        }
    }

    @Override
    public void onMessageSent(int accountId, int messageType, int messageId, int messageLength, byte[] messageBody) {
        Log2.log("VoipContext", " - onMessageSent");

        notifyMessageStatus(messageId, 0, 0);
    }

    @Override
    public void onMessageFailed(int accountId, int messageType, int messageId, int messageLength, byte[] messageBody, int causeCode) {
        Log2.log("VoipContext", " - onMessageFailed");
        if (DBG) {
            Log2.log("VoipContext",
                    "userId=" + accountId + " contactId=" + messageType + " messageId=" + messageId + " contentLength=" + messageLength + " body=" + messageBody + " releaseCause=" + causeCode);
        }

        notifyMessageStatus(messageId, 64, causeCode);
    }

    @Override
    public void onMessageDeliveryReport(int userId, int messageType, String contentType, String someString, boolean someBoolean, String accept, String contentId) {
    }

    @Override
    public void onCallNetworkQualityChanged(final int callId, final ChannelType callChannel, final NetQuality networkQualityLevel) {
        post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("com.voxsun.wwwCallbackIntentAction.CALL_NETWORK_QUALITY_LEVEL_CHANGED");

                intent.putExtra("methodId", 19);
                intent.putExtra("callId", String.valueOf(callId));
                intent.putExtra("callChannel", callChannel);
                intent.putExtra("networkQualityLevel", networkQualityLevel);

                VoipContext.this.broadcastCallback(intent);
            }
        });
    }

    @Override
    public void onCallNetworkStatistics(final int callId, final ChannelType callChannel, final long statistic1, final long statistic2, final long statistic3, final long statistic4, final long statistic5, final long statistic6, final long statistic7, final long statistic8, final long statistic9, final long statistic10, final int statistic11, final int statistic12) {
        post(new Runnable() {
            @Override
            public void run() {
                NetworkStatisticParcel networkStatisticsData = new NetworkStatisticParcel();
                networkStatisticsData.setStatistic1(statistic1);
                networkStatisticsData.setStatistic2(statistic2);
                networkStatisticsData.setStatistic3(statistic3);
                networkStatisticsData.setStatistic4(statistic4);
                networkStatisticsData.setStatistic5(statistic5);
                networkStatisticsData.setStatistic6(statistic6);
                networkStatisticsData.setStatistic7(statistic7);
                networkStatisticsData.setStatistic8(statistic8);
                networkStatisticsData.setStatistic9(statistic9);
                networkStatisticsData.setStatistic10(statistic10);
                networkStatisticsData.setStatistic11(statistic11);
                networkStatisticsData.setStatistic12(statistic12);

                Intent intent = new Intent("com.voxsun.wwwCallbackIntentAction.CALL_NETWORK_STATISTICS_CHANGED");

                intent.putExtra("methodId", 18);
                intent.putExtra("callId", String.valueOf(callId));
                intent.putExtra("callChannel", callChannel);
                intent.putExtra("networkStatisticsData", networkStatisticsData);

                VoipContext.this.broadcastCallback(intent);
            }
        });
    }

    @Override
    public void onCallHeaderFieldsReceived(int callId, final Map<String, String[]> headerFields) {
        Log2.log("VoipContext", " - onSipCallHeaderFields  callId:" + callId);
        Log2.log("VoipContext", " - onSipCallHeaderFields  callId:" + callId + " headerFields:" + headerFields.toString());
    }

    @Override
    public void onUserHeaderFieldsReceived(int accountId, Map<String, String[]> headerFields) {
        Log2.log("VoipContext", " - onSipUserHeaderFields  userId:" + accountId);
        Log2.log("VoipContext", " - onSipUserHeaderFields  userId:" + accountId + " headerFields:" + headerFields.toString());

        if (this.userHeaderFields == null) {
            this.userHeaderFields = new HashMap<>();
        }
        this.userHeaderFields.put(accountId, headerFields);
    }

    @Override
    public boolean isSipHeaderDumpEnabled() {
        return this.context.getResources().getBoolean(R.bool.enable_sip_header_dump);
    }

    @Override
    public void onUserBindingRequested(int userId) {
        boolean isEnabled = this.context.getResources().getBoolean(R.bool.enable_user_binding_param);

        if (isEnabled) {
            UiUtils.applyAccountSettings(userId);
        }
    }

    @Override
    public void onUserHeaderAdding(int userId) {
        boolean isEnabled = this.context.getResources().getBoolean(R.bool.enable_user_header_adding);

        if (isEnabled)
            UiUtils.onAccountRemoved(userId);
    }

    @Override
    public void onVideoStarted(int callId, long threadId, int someInt) {
        if (DBG) {
            Log2.log("VoipContext", "onVideoStarted: callId:" + String.format("%08x", new Object[]{Integer.valueOf(callId)}));
            Log2.log("VoipContext", "onVideoStarted: pThreadId:" + String.format("%08x", new Object[]{Long.valueOf(threadId)}));
            Log2.log("VoipContext", "onVideoStarted: codec:" + someInt);
        }

        if (FeatureFlags.isVideoEnabled())
            CameraController.getInstance().onVideoStarted(callId, threadId, someInt);
    }

    @Override
    public void onVideoStopped(int callId, long threadId) {
        if (DBG) {
            Log2.log("VoipContext", "onVideoStopped: callId:" + String.format("%08x", new Object[]{Integer.valueOf(callId)}));
            Log2.log("VoipContext", "onVideoStopped: pThreadId:" + String.format("%08x", new Object[]{Long.valueOf(threadId)}));
        }

        if (FeatureFlags.isVideoEnabled())
            CameraController.getInstance().onVideoStopped(callId, threadId);
    }

    @Override
    public void onVideoFormatSelected(int callId, int dir, int width, int height, float fps) {
        if (DBG) {
            Log2.log("VoipContext", "onVideoFormatSelected: callId:" + callId);
            Log2.log("VoipContext", "onVideoFormatSelected: dir:" + dir);
            Log2.log("VoipContext", "onVideoFormatSelected: width:" + width);
            Log2.log("VoipContext", "onVideoFormatSelected: height:" + height);
            Log2.log("VoipContext", "onVideoFormatSelected: fps:" + fps);
        }

        if (FeatureFlags.isVideoEnabled())
            CameraController.getInstance().onVideoFormatSelected(callId, dir, width, height, fps);
    }

    @Override
    public void onCallResumed(final int callId) {
        post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("com.voxsun.wwwCallbackIntentAction.CALL_STATE_CHANGED");

                intent.putExtra("methodId", 17);
                intent.putExtra("callId", String.valueOf(callId));

                VoipContext.this.broadcastCallback(intent);
            }
        });
    }

    @Override
    public void onSecureCertError(int errorMask, String authName, String userAgent, String realm, String serverAddress, String transport, String callerId, byte[] nonce) {
        Log2.log("VoipContext", Log2.format("onSecureCertError errorMask=%d", errorMask));
        if (errorMask != 0) {
            // Pauses the probe with the highest session id so it waits while the user decides;
            // resumeProbe and restartProbe act on that same probe afterwards.
            synchronized (this.probeLock) {
                ProbeSipTransport probe = getLastProbe();
                if (probe != null) {
                    probe.pause();
                }
            }
            List<CertRecord> certs = this.engine.getAllCertificates();
            int arraySize = this.acceptedCertificates.size();
            // Returns as soon as the set is non-empty and already holds this transport; an empty
            // set skips the check.
            for (int i = 0; i < arraySize; ++i) {
                if (this.acceptedCertificates.contains(transport)) {
                    return;
                }
            }
            // The nonce bytes are decoded as UTF-8 and compared with each stored certificate
            // string; a match means the certificate was accepted before, so no screen is shown.
            for (int i = 0; i < certs.size(); ++i) {
                try {
                    String nonceStr = new String(nonce, "UTF-8");
                    if (nonceStr.equals(certs.get(i).getCert())) {
                        return;
                    }
                } catch (UnsupportedEncodingException e) {
                    AppUtils.logException("VoipContext", e);
                }
            }

            SessionInfo info = new SessionInfo();
            // All callback arguments, the error mask included via setPort, are packed into one
            // SessionInfo and sent to CertErrorActivity as a parcel.
            info.setPort(errorMask);
            info.setAuthName(authName);
            info.setUserAgent(userAgent);
            info.setRealm(realm);
            info.setServerAddress(serverAddress);
            info.setTransport(transport);
            info.setCallerId(callerId);
            info.setNonce(nonce);

            TLSCertInfoModelParcel infoParcel = new TLSCertInfoModelParcel(info);
            Intent intent = new Intent(this.app, CertErrorActivity.class);
            intent.putExtra("info_parcel", infoParcel);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.app.startActivity(intent);
            // The transport is recorded only after the activity has been launched, so a second
            // error for the same transport returns early and opens no duplicate screen.
            this.acceptedCertificates.add(transport);
        }
    }

    @Override
    public void onVideoFrameReceived(int callId, long threadId, int width, int height, byte[] yData, byte[] uData, byte[] vData, int dataWidth, int uvWidth, int size) {
        if (DBG) {
            Log2.log("VoipContext", "onVideoFrameIYUVCbk: callId:" + callId);
        }

        if (FeatureFlags.isVideoEnabled())
            CameraController.getInstance().onVideoFrameReceived(callId, threadId, width, height, yData, uData, vData, dataWidth, uvWidth, size);
    }

    @Override
    public void onCallZrtpFailed(int callId, final int cause) {
        post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("com.voxsun.wwwCallbackIntentAction.CALL_ZRTP_FAILED");

                intent.putExtra("methodId", 22);
                intent.putExtra("callId", String.valueOf(callId));
                intent.putExtra("callChannel", ChannelType.E_CHANNEL_AUDIO);
                intent.putExtra("cause", String.valueOf(cause));

                VoipContext.this.broadcastCallback(intent);
            }
        });
    }

    @Override
    public void onCallZrtpSuccess(final int callId, String sessionId, final boolean zrtpKnownPeer, final boolean zrtpCacheMismatch, final boolean zrtpPeerKnowsUs, ZrtpHash zrtpHash, final String zrtpSas, ZrtpCipher clientCipher, ZrtpAuthTag zrtpAuth, ZrtpKeyAgreement zrtpKeyAgreement, ZrtpSasType zrtpSas2) {
        post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("com.voxsun.wwwCallbackIntentAction.CALL_ZRTP_SUCCESS");

                intent.putExtra("methodId", 21);
                intent.putExtra("callId", String.valueOf(callId));
                intent.putExtra("callChannel", ChannelType.E_CHANNEL_AUDIO);
                intent.putExtra("zrtpSas", zrtpSas);
                intent.putExtra("zrtpPeerKnowsUs", zrtpPeerKnowsUs);
                intent.putExtra("zrtpKnownPeer", zrtpKnownPeer);
                intent.putExtra("zrtpCacheMismatch", zrtpCacheMismatch);

                VoipContext.this.broadcastCallback(intent);
            }
        });
    }

    @Override
    public void onCallSecurityLevelChanged(final int callId, final ChannelType callChannel, final CallSecurityMode securityLevel) {
        post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("com.voxsun.wwwCallbackIntentAction.CALL_SECURITY_LEVEL_CHANGED");

                intent.putExtra("methodId", 20);
                intent.putExtra("callId", String.valueOf(callId));
                intent.putExtra("callChannel", callChannel);
                intent.putExtra("securityLevel", securityLevel);

                VoipContext.this.broadcastCallback(intent);
            }
        });
    }

    @Override
    public void onCallZrtpFailedWithCause(final int callId, final ChannelType callChannel, final int cause) {
        post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("com.voxsun.wwwCallbackIntentAction.CALL_ZRTP_FAILED");

                intent.putExtra("methodId", 23);
                intent.putExtra("callId", String.valueOf(callId));
                intent.putExtra("callChannel", callChannel);
                intent.putExtra("cause", String.valueOf(cause));

                VoipContext.this.broadcastCallback(intent);
            }
        });
    }

    @Override
    public void onPublicationSucceeded(int userId) {
        Log2.log("VoipContext", " - onPublicationSucceeded");
        valnorel.CallEventListener listener = this.app.getAppSession();
        if (listener != null) {
            listener.onConnected(userId);
        }
    }

    @Override
    public void onPublicationRetrying(int userId) {
        Log2.log("VoipContext", " - onPublicationRetrying");
        valnorel.CallEventListener listener = this.app.getAppSession();
        if (listener != null) {
            listener.onDisconnected(userId);
        }
    }

    @Override
    public void onPublicationFailed(int userId) {
        Log2.log("VoipContext", " - onPublicationFailed");
        valnorel.CallEventListener listener = this.app.getAppSession();
        if (listener != null) {
            listener.onError(userId);
        }
    }

    @Override
    public void onSubscriptionRequested(int userId, int contactId, String fromPeerName, String fromPeerNumber, String fromDomain) {
        Log2.log("VoipContext", " - onSubscriptionRequest");
        valnorel.CallEventListener listener = this.app.getAppSession();
        if (listener != null) {
            listener.onCallInfo(userId, contactId, fromPeerName, fromPeerNumber, fromDomain);
        }
    }

    @Override
    public void onSubscriptionTerminated(int userId, int contactId, String contactState) {
        Log2.log("VoipContext", " - onSubscriptionTerminated");
        valnorel.CallEventListener listener = this.app.getAppSession();
        if (listener != null) {
            listener.onMessage(userId, contactId, contactState);
        }
    }

    @Override
    public void onPresenceIgnored(int userId, int contactId) {
    }

    @Override
    public void onEventIgnored(int scenarioId, int messageType, String str, int contentLength) {
    }

    @Override
    public void onEventReceived(int contactId, PeerState peerState) {
    }

    @Override
    public void onTransferIgnored(int userId, int type, int contactId) {
    }

    @Override
    public void onCallStatusIgnored(LibResult libResult, int contactId, int type, int status) {
    }

    @Override
    public void onCallMediaIgnored(int contactId) {
    }

    @Override
    public void onCallHoldRequested(final int callId, LibResult libResult) {
        post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("com.voxsun.wwwCallbackIntentAction.CALL_STATE_CHANGED");

                intent.putExtra("methodId", 11);
                intent.putExtra("callId", String.valueOf(callId));

                VoipContext.this.broadcastCallback(intent);
            }
        });
    }

    @Override
    public void onCallUnholdCompleted(final int callId, LibResult libResult) {
        post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("com.voxsun.wwwCallbackIntentAction.CALL_STATE_CHANGED");

                intent.putExtra("methodId", 12);
                intent.putExtra("callId", String.valueOf(callId));

                VoipContext.this.broadcastCallback(intent);
            }
        });
    }

    @Override
    public void onCallHoldIgnored(int contactId, LibResult libResult) {
    }

    @Override
    public void onRemoteNetworkStatistics(final int callId, final int remoteStatistic1, final long remoteStatistic2, final int remoteStatistic3, final int remoteStatistic4) {
        post(new Runnable() {
            @Override
            public void run() {
                RemoteNetworkStatisticsDataParcel remoteNetworkStatisticsData = new RemoteNetworkStatisticsDataParcel();
                remoteNetworkStatisticsData.setRemoteStatistic1(remoteStatistic1);
                remoteNetworkStatisticsData.setRemoteStatistic2(remoteStatistic2);
                remoteNetworkStatisticsData.setRemoteStatistic3(remoteStatistic3);
                remoteNetworkStatisticsData.setRemoteStatistic4(remoteStatistic4);

                Intent intent = new Intent("com.voxsun.wwwCallbackIntentAction.CALL_NETWORK_REMOTE_STATISTICS_CHANGED");

                intent.putExtra("callId", String.valueOf(callId));
                intent.putExtra("remoteNetworkStatisticsData", remoteNetworkStatisticsData);

                VoipContext.this.broadcastCallback(intent);
            }
        });
    }

    @Override
    public void onContactPairIgnored(int userId, ContactState myState, int contactId, String myPeer, ContactState remoteState, int mediaType, String remotePeer, String remoteDomain) {
    }

    @Override
    public void onRegistrationIgnored(int registrationState, int contactId) {
    }

    @Override
    public boolean isPollServiceActive() {
        return PollEventsService.isRunning();
    }

    @Override
    public void onAccountIgnored(int mediaType) {
    }

    @Override
    public void onAccountEventIgnored(int levelId) {
    }

    @Override
    public void onStreamIgnored(int channelId, int callId, int mediaType, String codecId, String peer, String number, FileDirection direction, String remoteIp, long udpPort, String someUnknownString, String someUnknownString2, String key, DigestAlgorithm clientEncryptionLevel, byte[] serverKey, int capacity, long offset, long selectedInputIndex) {
    }

    @Override
    public void onDataIgnored(int someUnknownInt, long channelId, long message, byte[] remoteIp, long header) {
    }

    @Override
    public void onDataReceivedIgnored(int someUnknownInt, long channelId, long message, byte[] remoteIp, long header) {
    }

    @Override
    public void onMediaIgnored(int channelId, int callId) {
    }

    @Override
    public void onTimerIgnored(int userId) {
    }

    @Override
    public void onSessionIgnored(int channelId, int callId, int mediaType, String codecId, String peer, String number, int udpPort) {
    }

    @Override
    public void onStatsIgnored(int callId, long channelId, long codecInternalId, int sampleRate, long upDays, long upHours) {
    }

    @Override
    public void onLevelIgnored(int levelId) {
    }

    @Override
    public void onPairIgnored(int contactId, int contactState) {
    }

    @Override
    public void onPairChanged(int userId, int peerState) {
    }

    @Override
    public void onNameIgnored(int registrationState, String regex) {
    }

    @Override
    public void onDetailIgnored(int channelId, int callId, int mediaType, String key, String peer, String number, String remoteIp, int sampleRate, String codecInternalId, String codecIdStatsString) {
    }

    @Override
    public void onCodecIgnored(int mediaType, int mediaDirection, int channelId, int callId, String channelIdByPeerId, int codecInternalId, String codecName) {
    }

    @Override
    public void onCodecDetailIgnored(int mediaType, int mediaDirection, int channelId, int callId, String channelIdByPeerId, int codecInternalId, String codecName, int codecIdByName) {
    }

    @Override
    public void onFlagIgnored(int isDependedOnAnotherStream, int channelId, int callId, String tableName, String channelIdByPeerId, String number, boolean status) {
    }

    @Override
    public void onStateIgnored(int contactState) {
    }

    @Override
    public void onStatusIgnored(int netStatus) {
    }

    @Override
    public void onTextIgnored(int logLevel, int logSourceType, int logSourceId, String formatedMsg) {
    }

    @Override
    public void onCountIgnored(int messagesCount, int fowardedMessagesCount, int messagesSize, int fowardedMessagesSize) {
    }

    @Override
    public void onInfoIgnored(int contactId, int mediaType, String mediaInfo, String value) {
    }

    @Override
    public void onProbeError(int probeId, ProbeType currentState, int causeCode) {
        if (DBG)
            Log2.log("VoipContext",
                    Log2.format("onProbeError probeId=%d currentState=%s causeCode=%d", new Object[]{Integer.valueOf(probeId), currentState, Integer.valueOf(causeCode)}));

        synchronized (this.probeLock) {
            ProbeSipTransport probe = this.probeSessions.get(probeId);

            if (probe != null)

                probe.onProbeError(probeId, currentState, toErrorInfo(causeCode));
        }
    }

    @Override
    public void onProbeState(int probeId, ProbeType currentState) {
        if (DBG)
            Log2.log("VoipContext", Log2.format("onProbeState probeId=%d newState=%s",
                    new Object[]{Integer.valueOf(probeId), currentState}));
        synchronized (this.probeLock) {
            ProbeSipTransport probe = this.probeSessions.get(probeId);

            if (probe != null)
                probe.onProbeState(probeId, currentState);
        }
    }

    @Override
    public void onProbeSuccess(int probeId, TransportType transportType) {
        if (DBG)
            Log2.log("VoipContext", Log2.format("onProbeSuccess probeId=%d transportType=%s",
                    new Object[]{Integer.valueOf(probeId), transportType}));
        synchronized (this.probeLock) {
            ProbeSipTransport probe = this.probeSessions.get(probeId);

            if (probe != null)
                probe.onProbeSuccess(probeId, transportType);
        }
    }

    @Override
    public void onProbeFailed(int probeId, int causeCode) {
        if (DBG)
            Log2.log("VoipContext", Log2.format("onProbeFailed probeId=%d causeCode=%d",
                    new Object[]{Integer.valueOf(probeId), Integer.valueOf(causeCode)}));
        synchronized (this.probeLock) {
            ProbeSipTransport probe = this.probeSessions.get(probeId);

            if (probe != null)
                probe.onProbeFailed(probeId, toErrorInfo(causeCode));
        }
    }

    @Override
    protected int getSipPort() {
        return getPortPreference(R.string.pref_key_random_port_sip,
                R.string.pref_key_sip_port, true, 5060);
    }

    @Override
    protected int getIaxPort() {
        return getPortPreference(R.string.pref_key_random_port_iax,
                R.string.pref_key_iax_port, true, 4569);
    }

    @Override
    protected int getRtpPort() {
        return getPortPreference(R.string.pref_key_random_port_rtp,
                R.string.pref_key_rtp_port, true, 8000);
    }

    @Override
    protected int getTlsPort() {
        return getPortPreference(R.string.pref_key_random_port_tls,
                R.string.pref_key_tls_port, true, 5061);
    }

    @Override
    protected String getRtpSessionName() {
        return this.context.getResources().getString(R.string.rtp_session_name);
    }

    @Override
    protected String getRtpUsername() {
        return this.context.getResources().getString(R.string.rtp_username);
    }

    @Override
    protected int getAudioDriver() {
        String audioDriverStr = this.app.getPrefs().getString(
                this.app.getText(R.string.pref_key_audio_driver).toString(), Integer.toString(1));
        return Integer.valueOf(audioDriverStr).intValue();
    }

    @Override
    @SuppressWarnings({"NewApi"})
    protected int getResamplerMode() {
        boolean reduceUsage = this.app.getPrefs().getBoolean(this.app
                .getText(R.string.pref_key_resampler_reduce_cpu_usage)
                .toString(), false);
        int mode = 3;
        if (reduceUsage) {
            mode = 4;
        }

        return mode;
    }

    @Override
    @SuppressWarnings({"NewApi"})
    public int getPreferredSampleRate() {
        int sampleRate = getSampleRate();

        String currentDeviceManufacturer = Build.MANUFACTURER.toLowerCase();
        String currentDeviceModel = Build.MODEL.toLowerCase();

        if (DBG)
            Log2.log("VoipContext", "AudioTrack/AudioRecorder.getSampleRate: " + sampleRate);

        if (VersionCheck.isAtLeastJellyBeanMr1()) {
            AudioManager am = (AudioManager) this.context.getSystemService("audio");
            String value = am
                    .getProperty("android.media.property.OUTPUT_SAMPLE_RATE");

            if (value == null) {
                sampleRate = this.context.getResources().getInteger(
                        R.integer.default_sample_rate);
            } else {
                sampleRate = Integer.parseInt(value);
            }

            if (DBG)
                Log2.log("VoipContext", "AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE: " + sampleRate);
        }

        // Galaxy Nexus always uses the resource default, whatever the platform reported.
        if ((currentDeviceManufacturer.equalsIgnoreCase("samsung"))
                && (currentDeviceModel.equalsIgnoreCase("Galaxy Nexus"))) {
            sampleRate = this.context.getResources().getInteger(
                    R.integer.default_sample_rate);
        }

        // Nexus 5 on Lollipop or later is forced to 16000 after every other rule, so this override
        // wins.
        if ((currentDeviceManufacturer.equalsIgnoreCase("LGE"))
                && (currentDeviceModel.equalsIgnoreCase("Nexus 5")) && VersionCheck.isAtLeastLollipop()) {
            sampleRate = 16000;
        }

        return sampleRate;
    }

    @Override
    protected String getPlatformName() {
        return EmptyUtils.getDefaultValue();
    }

    @Override
    protected int getLocalPort() {
        return allocateRandomPort();
    }

    @Override
    @SuppressWarnings({"NewApi"})
    protected int getNativeBufferSize() {
        int bufferSize = getMinBufferSize();

        if (DBG)
            Log2.log("VoipContext", "AudioTrack/AudioRecorder.getBufferSize: " + bufferSize);

        if (VersionCheck.isAtLeastJellyBeanMr1()) {
            AudioManager am = (AudioManager) this.context.getSystemService("audio");
            String framesPerBuffer = am
                    .getProperty("android.media.property.OUTPUT_FRAMES_PER_BUFFER");

            if (framesPerBuffer != null) {
                bufferSize = Integer.parseInt(framesPerBuffer);
            }

            if (DBG)
                Log2.log("VoipContext", "AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER: " + bufferSize);
        }

        return bufferSize;
    }

    @Override
    protected NatTraversalBinding.Endpoint getStunServerConfig() {
        return new NatTraversalBinding.Endpoint(this.app
                .getString(R.string.stun_server_default),
                this.app.getResources().getInteger(
                        R.integer.stun_port_default),
                this.app
                        .getResources().getInteger(
                                R.integer.stun_refresh_period_default));
    }

    /**
     * Sends contact as the message text, with its UTF-8 byte length; the engine fills messageId,
     * which then keys deliveredIntent until the sent or failed callback.
     */
    public void sendSipMessage(int accountId, String contact, PendingIntent sentIntent, PendingIntent deliveredIntent) {
        StringBuffer messageId = new StringBuffer();

        Intent intent = new Intent();
        // Result 1 means queued and 2 means failed; it stays 2 unless the native send and the map
        // insert both finish.
        int resultCode = 2;
        try {
            sendMessageInternal(accountId, contact.getBytes("UTF-8").length, contact, messageId);

            synchronized (this.pendingIntents) {
                // The id the engine wrote into the buffer is parsed as a decimal int;
                // notifyMessageStatus later looks up that same key.
                this.pendingIntents.put(Integer.valueOf(messageId.toString()), deliveredIntent);
                resultCode = 1;
            }
        } catch (ServiceException e) {
            intent.putExtra("SipMessageReceiverService.EXTRA_SIP_MESSAGE_ERROR_CODE", 1);
            resultCode = 2;
        } catch (UnsupportedEncodingException ex) {
        }

        try {
            // sentIntent fires in every case with the result code, and carries the error-code
            // extra only after a ServiceException.
            sentIntent.send(this.app, resultCode, intent);
        } catch (PendingIntent.CanceledException e) {
            AppUtils.logException("VoipContext", e);
        }
    }

    public Map<Integer, Map<String, String[]>> getUserHeaderFields() {
        return this.userHeaderFields;
    }

    public Map<Integer, Map<String, String[]>> getCallHeaderFields() {
        return this.callHeaderFields;
    }

    public Set<String> getAcceptedCertificates() {
        return this.acceptedCertificates;
    }

    @Override
    public void onSessionRemoved(int userId) {
        if (this.accountRegistry.findAccountByUserId(userId) == null) {
            super.onSessionRemoved(userId);
        }
        synchronized (this.listenerLock) {
            this.listeners.remove(userId);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (FeatureFlags.isDebugLogEnabled()) this.logWatcher.stopWatching();
    }

    /**
     * Builds a file name from the log base dir plus "log/logfile", a _yyyyMMdd_HHmmss timestamp
     * and ".txt", points the engine at it and saves the name in preferences.
     */
    public void startDebugLog() {
        Date indateTime = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("_yyyyMMdd_HHmmss");

        StringBuilder buffer = new StringBuilder();
        buffer.append(formatter.format(indateTime));
        String filename = FeatureFlags.getLogBaseDir() + "log/logfile" + buffer.toString() + ".txt";
        setLogFilePath(filename);
        Log2.log(LOG_TAG, "Start resip log : " + filename);

        saveDebugLogFilename(filename);

        // The watcher thread is started only when debug logging is enabled; it polls the file and
        // trims it through DebugLogObserver.
        if (FeatureFlags.isDebugLogEnabled()) {
            logWatcher = new DebugLogWatcher(new File(filename));
            DebugLogObserver observer = new DebugLogObserver(logWatcher);
            logWatcher.addObserver(observer);
            Thread logThread = new Thread(logWatcher);
            logThread.start();
        }
    }

    public String getDebugLogFilename() {
        // Returns the name stored by the last startDebugLog, or null if none was ever saved.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        return sharedPreferences.getString(getDebugLogKey(), null);
    }

    /**
     * A later registration for the same user id replaces the earlier listener; notifyListenerAdded
     * runs while the lock is still held.
     */
    public void registerListener(int userId, CallEventListener listener) {
        synchronized (this.listenerLock) {
            this.listeners.put(userId, listener);
            notifyListenerAdded(userId);
        }
    }

    /**
     * Holding probeLock across createSession and put means probe callbacks, which take the same
     * lock, cannot look up the new id until the probe is registered.
     */
    public int addProbeSession(ProbeSipTransport probe) {
        synchronized (this.probeLock) {
            int sessionId = super.createSession(probe.getDomain(), probe.getProxy(),
                    probe.getUsername(), probe.getAuthenticationUsername(),
                    probe.getPassword());

            this.probeSessions.put(sessionId, probe);
            return sessionId;
        }
    }

    /**
     * After removal, callbacks for this id are ignored.
     */
    public void removeProbeSession(int probeSessionId) {
        synchronized (this.probeLock) {
            this.probeSessions.remove(probeSessionId);
        }
    }

    /**
     * Resumes the probe paused in onSecureCertError; it does nothing when no probe is registered.
     */
    public void resumeProbe() {
        synchronized (this.probeLock) {
            ProbeSipTransport probe = getLastProbe();
            if (probe != null)
                probe.resume();
        }
    }

    /**
     * After a successful restart the probe is marked non-pausable; a failed restart is only logged
     * and leaves the pausable flag as it was.
     */
    public void restartProbe() {
        synchronized (this.probeLock) {
            ProbeSipTransport probe = getLastProbe();
            if (probe != null) {
                try {
                    probe.restart();
                    probe.setPausable(false);
                } catch (ProbeSipTransport.ProbeException localProbeException) {
                    Log2.log("VoipContext", "restartProbe failed e=" + localProbeException);
                }
            }
        }
    }

    /**
     * Local broadcasts reach only receivers registered in this process.
     */
    protected void broadcastCallback(Intent intent) {
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
    }

    /**
     * Only the exact string form of E_SECURE_SSLv23 selects SSLv23; any other suite string falls
     * back to TLSv1.
     */
    private void configureTls(boolean userStrongCiphers, String secureSuite) {
        if (secureSuite.equals(SslMethod.E_SECURE_SSLv23.toString()))
            setSslConfig(userStrongCiphers, SslMethod.E_SECURE_SSLv23, null, null, null);
        else
            setSslConfig(userStrongCiphers, SslMethod.E_SECURE_TLSv1, null, null, null);
    }

    /**
     * Every engine callback that broadcasts goes through this queue instead of sending on the
     * engine's thread.
     */
    private void post(Runnable r) {
        this.workerExecutor.put(r);
    }

    /**
     * Never returns null: if the lookup throws, the result is an empty Q931Message with no message
     * or code set.
     */
    private Q931Message toErrorInfo(int errorCode) {
        NativeMediaApi.ErrorInfo errorInfo = null;
        try {
            errorInfo = getErrorInfo(errorCode);
        } catch (ServiceException localServiceException) {
        }

        Q931Message error = new Q931Message();

        if (errorInfo != null) {
            error.setMessage(errorInfo.getMessage());
            error.setCode(errorInfo.errorCode);
        }

        return error;
    }

    /**
     * SparseArray keeps its keys sorted, so this returns the probe with the highest session id,
     * not simply the one added most recently. Callers hold probeLock.
     */
    private ProbeSipTransport getLastProbe() {
        return this.probeSessions.size() > 0 ?
                this.probeSessions.valueAt(this.probeSessions.size() - 1) : null;
    }

    /**
     * Builds a status intent, adds an error text when errorCode is above zero, fires the stored
     * PendingIntent for the message and always removes the map entry in finally.
     */
    private void notifyMessageStatus(int messageId, int status, int errorCode) {
        synchronized (this.pendingIntents) {
            Integer key = Integer.valueOf(messageId);
            Intent intent = new Intent();
            intent.putExtra("SipMessageStatusService.EXTRA_SIP_MESSAGE_STATUS", status);

            // When getErrorInfo throws, the error-message extra is still added, but with a null
            // value.
            if (errorCode > 0) {
                String errorMessage = null;
                NativeMediaApi.ErrorInfo errorInfo = null;
                try {
                    errorInfo = getErrorInfo(errorCode);
                    errorMessage = errorInfo.getMessage();
                    if (DBG) {
                        Log2.log("VoipContext", "message=" + errorMessage + "; errorCode=" + errorInfo.errorCode);
                    }

                } catch (ServiceException localServiceException) {
                    AppUtils.logException("VoipContext", localServiceException);
                }
                intent.putExtra("SipMessageStatusService.EXTRA_SIP_MESSAGE_ERROR_MESSAGE", errorMessage);

            }

            PendingIntent pendingIntent = this.pendingIntents.get(key);
            try {
                pendingIntent.send(this.app, 0, intent);
            } catch (PendingIntent.CanceledException e) {
                AppUtils.logException("VoipContext", e);
            } finally {
                // The entry is removed whether or not the send succeeded, so each message id is
                // reported at most once.
                this.pendingIntents.remove(key);
            }
        }
    }

    /**
     * Returns null when no listener is registered for the user; every caller checks for that.
     */
    private CallEventListener getListener(int userId) {
        synchronized (this.listenerLock) {
            return this.listeners.get(userId);
        }
    }

    /**
     * Reads the random-port boolean first; only when it is false is the fixed port read, as a
     * string preference parsed to int with portByDefault as its fallback.
     */
    private int getPortPreference(int randomKeyId, int keyId, boolean randomByDefault, int portByDefault) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.app);

        return sharedPreferences.getBoolean(this.context.getText(randomKeyId).toString(), randomByDefault) ?
                allocateRandomPort() :
                Integer.valueOf(sharedPreferences.getString(this.context.getText(keyId).toString(),
                        String.valueOf(portByDefault))).intValue();
    }

    /**
     * Draws new random ports until one has not been handed out before; Set.add returning false
     * means the port is taken, so the loop tries again.
     */
    private int allocateRandomPort() {
        Integer val = FqdnValidator.nextRandomPort();
        while (!this.usedPorts.add(val))
            val = FqdnValidator.nextRandomPort();
        return val.intValue();
    }

    /**
     * Sizes the buffer from available() and reads it in one call; on IOException the error is
     * logged and null is returned.
     */
    private byte[] loadCaCertificates() {
        byte[] buffer = null;
        try {
            InputStream localInputStream = this.app.getAssets().open("ca-certificates.crt");
            buffer = new byte[localInputStream.available()];
            localInputStream.read(buffer);
            localInputStream.close();
        } catch (IOException e) {
            AppUtils.logException("VoipContext", e);
        }
        return buffer;
    }

    @SuppressWarnings({"NewApi"})
    private void pushCaCertificates() {
        List<CertRecord> certs = this.engine.getAllCertificates();
        if (certs != null) {
            for (int i = 0; i < certs.size(); ++i) {
                byte[] cert = certs.get(i).getCert().getBytes(Charset.forName("UTF-8"));
                try {
                    addCaCertificate(cert);
                } catch (ServiceException e) {
                    AppUtils.logException("VoipContext", e);
                }
            }
        }
    }

    /**
     * Releases the call on a new thread so the caller does not wait for the native call; a
     * ServiceException is only logged.
     */
    private void rejectCallAsync(final int callId) {
        new Thread() {
            @Override
            public void run() {
                try {
                    releaseCall(callId);
                } catch (ServiceException e) {
                    Log2.log("VoipContext", "callReject callId(" + callId + ") - WrapperException e=" + e);
                }
            }
        }.start();
    }

    /**
     * Calls resumeCall for the id on a new thread; failures are only logged.
     */
    private void ringingCallAsync(final int callId) {
        new Thread() {
            @Override
            public void run() {
                try {
                    resumeCall(callId);
                } catch (ServiceException e) {
                    Log2.log("VoipContext", "callRinging callId(" + callId + ") - WrapperException e=" + e);
                }
            }
        }.start();
    }

    /**
     * This and broadcastRegister use the app-wide sendBroadcast, not the local manager, with the
     * account id under account_id.
     */
    private void broadcastUnregister(int userId) {
        Intent intent = new Intent();
        intent.putExtra("account_id", userId);
        intent.setAction("com.valnorel.android.phone.UNREGISTER_ACCOUNT");
        this.app.sendBroadcast(intent);
    }

    private void broadcastRegister(int userId) {
        Intent intent = new Intent();
        intent.putExtra("account_id", userId);
        intent.setAction("com.valnorel.android.phone.REGISTER_ACCOUNT");
        this.app.sendBroadcast(intent);
    }

    /**
     * apply() writes the name in the background; getDebugLogFilename reads it back with the same
     * key.
     */
    private void saveDebugLogFilename(String filename) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(getDebugLogKey(), filename);
        editor.apply();
    }

    private String getDebugLogKey() {
        return "key_debug_log_filename";
    }

    /**
     * Asks AudioTrack for the native output sample rate of stream type 0.
     */
    public static int getSampleRate() {
        return AudioTrack.getNativeOutputSampleRate(0);
    }

    /**
     * Returns the larger of the record and playback minimum sizes; for example, record 3840 and
     * track 1920 give 3840, and track 3840 with record 1920 gives 3840.
     */
    public static int getMinBufferSize() {
        int recordBufferSize = AudioRecord.getMinBufferSize(getSampleRate(), 2, 2);
        int trackBufferSize = AudioTrack.getMinBufferSize(getSampleRate(), 2, 2);

        // Use the record buffer size when it is the larger one
        if ((trackBufferSize != recordBufferSize) && (trackBufferSize <= recordBufferSize)) {
            if (trackBufferSize < recordBufferSize) {
                trackBufferSize = recordBufferSize;
            } else {
                trackBufferSize = 0;
            }
        }
        return trackBufferSize;
    }

    /**
     * The instance already exists once the class is loaded; this only returns it.
     */
    public static VoipContext getInstance() {
        synchronized (INSTANCE) {
            return INSTANCE;
        }
    }

    /**
     * Starts a HandlerThread named VoipService.Executor; getLooper blocks until that thread has
     * its looper ready, so the handler can be built right away.
     */
    private static Looper createExecutorLooper() {
        HandlerThread thread = new HandlerThread("VoipService.Executor");
        thread.start();
        return thread.getLooper();
    }

    /**
     * Per-user callbacks registered through registerListener; onError, onCallCause, onCallEnded
     * and onCallStarted are raised by the failure, detail, removal and registration events above.
     */
    public static abstract interface CallEventListener {
        public abstract void onError(int id, Q931Message message);

        public abstract void onCallCause(int id, int cause);

        public abstract void onCallEnded(int id);

        public abstract void onCallStarted(int id);
    }

    /**
     * Reacts only to notifications from its own watcher and trims the log file once it reaches the
     * resource length limit.
     */
    class DebugLogObserver implements Observer {
        private VoipContext.DebugLogWatcher watcher;

        DebugLogObserver(VoipContext.DebugLogWatcher watcher) {
            this.watcher = watcher;
        }

        @Override
        public void update(Observable o, Object arg) {
            // OutOfMemoryError is caught because the trim reads the whole file into memory.
            if (this.watcher == o) {
                long l = this.watcher.getFile().length();
                Log2.log("VoipContext", "Debug log file length changed to : " + l);
                try {
                    correctLogFileLength();
                } catch (OutOfMemoryError e) {
                    Log2.log("VoipContext", "No enought memory to correct the length");
                }
            }
        }

        /**
         * A file below the limit is left unchanged; at or above it, the whole file is read,
         * truncated to zero and then the last fileLengthLimit bytes are written back.
         */
        private void correctLogFileLength() {
            int fileLengthLimit = VoipContext.this.context.getResources().getInteger(R.integer.debug_log_file_length_limit);
            long currentLength = this.watcher.getFile().length();
            if (currentLength < fileLengthLimit) return;

            RandomAccessFile accessFile = null;
            try {
                accessFile = new RandomAccessFile(this.watcher.getFile(), "rwd");
                long pos = accessFile.length();
                // The buffer is sized from the file length cast to int, so the entire file must
                // fit into one array.
                byte[] buffer = new byte[(int) pos];
                accessFile.readFully(buffer);
                accessFile.setLength(0L);
                // The write starts at length minus limit; for example, a 1500-byte file with a
                // 1000-byte limit keeps bytes 500 to 1499.
                accessFile.write(buffer, buffer.length - fileLengthLimit, fileLengthLimit);
                Log2.log("VoipContext", "Debug log file was corrected with new file length to the limit");
            } catch (FileNotFoundException e) {
                Log2.log("VoipContext", "Debug log file cannot be found for random access read.");
                return;
            } catch (IOException e) {
                Log2.log("VoipContext", "Debug log file cannot be used for random access.");
                return;
            } finally {
                if (accessFile != null) {
                    try {
                        accessFile.close();
                    } catch (IOException e) {
                        Log2.log("VoipContext", "Debug log file cannot be closed. e=" + e);
                    }
                }
            }
        }
    }

    /**
     * Polls its file's length on its own thread and notifies observers whenever the length differs
     * from the last value seen.
     */
    class DebugLogWatcher extends Observable implements Runnable {
        private long lastLength;
        private File file;
        /**
         * volatile so that stopWatching, called from another thread, is seen by the polling loop.
         */
        private volatile boolean running = false;

        DebugLogWatcher(File file) {
            this.file = file;
            // The starting length is recorded so content already in the file does not trigger a
            // notification.
            this.lastLength = this.file.length();
        }

        public File getFile() {
            return this.file;
        }

        public void stopWatching() {
            this.running = false;
        }

        @Override
        public void run() {
            this.running = true;
            // The loop sets changed before notifying, because Observable sends notifications only
            // after setChanged.
            while (this.running) {
                try {
                    long length = this.file.length();
                    if (length != this.lastLength) {
                        this.lastLength = length;
                        setChanged();
                        notifyObservers();
                    }
                    // Polls every 180000 ms, three minutes, so stopWatching can take up to that
                    // long to end the loop.
                    Thread.sleep(180000L);
                } catch (InterruptedException e) {
                    // An interrupt does not stop the watcher; only stopWatching clearing the
                    // running flag ends the loop.
                    continue;
                }
            }
        }
    }

    /**
     * A Handler on its own looper thread that also acts as an Executor; each submitted runnable
     * holds a wake lock from submission until it finishes.
     */
    class CallbackExecutor extends Handler implements Executor {
        CallbackExecutor() {
            super(VoipContext.createExecutorLooper());
        }

        @Override
        public void execute(Runnable runnable) {
            // The wake lock is taken before the message is queued, so the device cannot sleep
            // between submission and execution.
            VoipContext.this.wakeLockHelper.acquire(runnable);
            Message.obtain(this, 0, runnable).sendToTarget();
        }

        @Override
        public void handleMessage(Message msg) {
            // Only Runnable payloads are run; any other message is logged and ignored.
            if ((msg.obj instanceof Runnable)) {
                runTask((Runnable) msg.obj);
            } else
                Log2.log("VoipContext", "can't handle msg: " + msg);
        }

        /**
         * Anything the task throws is logged rather than ending the looper thread, and the
         * matching wake-lock release in finally runs either way.
         */
        private void runTask(Runnable r) {
            try {
                r.run();
            } catch (Throwable t) {
                Log2.log("VoipContext", "run task: " + r + " t=" + t);
            } finally {
                VoipContext.this.wakeLockHelper.release(r);
            }
        }
    }
}
