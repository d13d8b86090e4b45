// Part of the stand-in for the native SIP/media engine. The engine's own library cannot be had
// here; this class takes its place as the superclass of VoipContext. It keeps the engine's
// per-user, per-call, presence, STUN and conference state, acknowledges each request through the
// callbacks VoipContext implements, on one worker thread of its own, and offers the far end's
// events as public "remote party" methods. It opens no socket and loads nothing but the small JNI
// library built from stubs/jni/mediaengine.c, which provides AudioPlaybackListener's natives.
package valnorel;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the native SIP/media engine: requests are checked against the engine's state at
 * once (a refused request throws ServiceException, a media one NativeException), and their
 * acknowledgements arrive later on the engine thread, in request order, as the far end's replies
 * would. Names are the engine's; what each request does is what the app's callers expect of it.
 */
public abstract class NativeMediaApi {

    static {
        System.loadLibrary("mediaengine");
    }

    private static final String TAG = "NativeMediaApi";
    private static final String REVISION = "mediaengine stand-in 1.0";

    /** Delay of every acknowledgement, standing for the far end's round trip. */
    private static final long REPLY_DELAY_MS = 50;
    private static final int DEFAULT_EXPIRY_SECONDS = 3600;
    /** Call recordings: 16-bit mono PCM at this rate. */
    private static final int RECORDING_SAMPLE_RATE = 8000;

    /** The licence server's answer to every certificate request. */
    public static final String CERTIFICATE_REFUSED_MESSAGE = "Certificate request refused";

    // Q.850 cause values the engine reports.
    public static final int CAUSE_NO_ROUTE = 3;
    public static final int CAUSE_NORMAL_CLEARING = 16;
    public static final int CAUSE_USER_BUSY = 17;
    public static final int CAUSE_NO_ANSWER = 19;
    public static final int CAUSE_CALL_REJECTED = 21;
    public static final int CAUSE_TEMPORARY_FAILURE = 41;

    /** Q.850 cause value -> { symbolic cause, text }. */
    private static final Map<Integer, String[]> CAUSES = new HashMap<>();

    static {
        CAUSES.put(1, new String[]{"UNALLOCATED_NUMBER", "Unallocated (unassigned) number"});
        CAUSES.put(CAUSE_NO_ROUTE, new String[]{"NO_ROUTE_DESTINATION", "No route to destination"});
        CAUSES.put(CAUSE_NORMAL_CLEARING, new String[]{"NORMAL_CLEARING", "Normal call clearing"});
        CAUSES.put(CAUSE_USER_BUSY, new String[]{"USER_BUSY", "User busy"});
        CAUSES.put(18, new String[]{"NO_USER_RESPONSE", "No user responding"});
        CAUSES.put(CAUSE_NO_ANSWER, new String[]{"NO_ANSWER", "No answer from user (user alerted)"});
        CAUSES.put(CAUSE_CALL_REJECTED, new String[]{"CALL_REJECTED", "Call rejected"});
        CAUSES.put(27, new String[]{"DESTINATION_OUT_OF_ORDER", "Destination out of order"});
        CAUSES.put(28, new String[]{"INVALID_NUMBER_FORMAT", "Invalid number format"});
        CAUSES.put(31, new String[]{"NORMAL_UNSPECIFIED", "Normal, unspecified"});
        CAUSES.put(38, new String[]{"NETWORK_OUT_OF_ORDER", "Network out of order"});
        CAUSES.put(CAUSE_TEMPORARY_FAILURE, new String[]{"NORMAL_TEMPORARY_FAILURE", "Temporary failure"});
        CAUSES.put(47, new String[]{"RESOURCE_UNAVAILABLE", "Resource unavailable, unspecified"});
        CAUSES.put(127, new String[]{"INTERWORKING", "Interworking, unspecified"});
    }

    private static final int USER_IDLE = 0;
    private static final int USER_REGISTERING = 1;
    private static final int USER_REGISTERED = 2;
    private static final int USER_FAILED = 3;

    private static final int CALL_DIALING = 1;
    private static final int CALL_ALERTING = 2;
    private static final int CALL_INCOMING = 3;
    private static final int CALL_CONNECTED = 4;
    private static final int CALL_HELD = 5;

    /** The app's account registry; VoipContext sets it. */
    protected AccountRegistry accountRegistry;

    private final Object lock = new Object();
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(
            new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "NativeMediaApi.Engine");
                    thread.setDaemon(true);
                    return thread;
                }
            });
    private final Dispatcher dispatcher = new Dispatcher();
    private final EventHandler eventHandler = new EventHandler();

    private volatile ValueListener listener;
    private volatile boolean eventsStopped;
    private volatile String logFilePath;
    private boolean started;
    private boolean natInitialized;

    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<Integer, EngineCall> calls = new LinkedHashMap<>();
    private final Map<Integer, Bridge> bridges = new HashMap<>();
    private final Map<Integer, Binding> bindings = new HashMap<>();
    private final Map<Integer, Subscription> subscriptions = new HashMap<>();
    private final Map<Integer, WatcherRequest> watcherRequests = new HashMap<>();
    /** Accounts whose unregistration is still in flight. */
    private final Set<Integer> pendingAccounts = new LinkedHashSet<>();
    private final List<CodecType> codecs = new ArrayList<>();
    private final List<byte[]> extraCaCertificates = new ArrayList<>();

    private int nextUserId = 1;
    private int nextCallId = 1;
    private int nextMessageId = 1;
    private int nextProbeId = 1;
    private int nextHandle = 1;
    private int nextConferenceId = 1;
    private int selectedUserId = -1;

    // Engine configuration.
    private int sipPort;
    private int iaxPort;
    private int rtpPort;
    private int tlsPort;
    private String rtpSessionName;
    private String rtpUsername;
    private String platformName;
    private boolean reliableProvisional;
    private NatTraversalBinding.Endpoint defaultStun;
    private String dumpDirectory;
    private String cacheDirectory;
    private String zrtpCacheFile;
    private byte[] caCertificates;
    private boolean strongCiphersOnly;
    private SslMethod sslMethod;
    private boolean sslConfigured;
    private int sampleRate;
    private int bufferSize;
    private int[] audioDriver = {0, 0, 0};
    private int[] activeAudioDriver = {0, 0, 0};
    private int resamplerMode;
    private boolean echoCancellation;
    private boolean autoGainControl;
    private boolean noiseSuppression;
    private boolean detailedErrors;
    private boolean speakerGainEnabled;
    private int speakerGain;
    private boolean muted;

    protected NativeMediaApi() {
    }

    // ==================================== Lifecycle ====================================

    /**
     * Starts the engine (a running one is restarted): reads the app's configuration hooks, keeps
     * the listener for the app's events, then runs initDefaultConfiguration() and initCodecs().
     *
     * @throws ConfigException when a configured port is outside 1-65535
     */
    public void initialize(ValueListener listener) throws ConfigException {
        synchronized (lock) {
            if (started) {
                log("initialize: restarting the running engine");
                clearState();
            }
            this.listener = listener;
            sipPort = checkPort("SIP", getSipPort());
            iaxPort = checkPort("IAX", getIaxPort());
            rtpPort = checkPort("RTP", getRtpPort());
            tlsPort = checkPort("TLS", getTlsPort());
            rtpSessionName = getRtpSessionName();
            rtpUsername = getRtpUsername();
            platformName = getPlatformName();
            defaultStun = getStunServerConfig();
            reliableProvisional = isReliableProvisionalEnabled();
            codecs.clear();
            eventsStopped = false;
            started = true;
        }
        initDefaultConfiguration();
        initCodecs();
        synchronized (lock) {
            log("initialized on " + platformName + ": sip=" + sipPort + " iax=" + iaxPort + " rtp=" + rtpPort
                    + " tls=" + tlsPort + ", session " + rtpSessionName + "/" + rtpUsername + ", codecs " + codecs);
        }
    }

    /**
     * Resets the media settings to the engine's defaults; the app then applies its own.
     */
    public void initDefaultConfiguration() {
        synchronized (lock) {
            echoCancellation = true;
            autoGainControl = true;
            noiseSuppression = true;
            detailedErrors = false;
            speakerGainEnabled = false;
            speakerGain = 0;
            muted = false;
            caCertificates = null;
            extraCaCertificates.clear();
            sslConfigured = false;
        }
        log("default configuration");
    }

    public boolean isStarted() {
        synchronized (lock) {
            return started;
        }
    }

    /**
     * Runs the engine's timers: a registration whose expiry has passed is refreshed.
     */
    public void pollEvents() {
        synchronized (lock) {
            requireStarted("pollEvents");
            long now = System.currentTimeMillis();
            for (User user : users.values()) {
                if (user.state == USER_REGISTERED && now - user.registeredAt >= user.expiry * 1000L) {
                    log("refreshing registration of user " + user.id);
                    startRegistration(user);
                }
            }
        }
    }

    /** No callback is delivered from now until the next initialize. */
    public void stopEvents() {
        eventsStopped = true;
        log("events stopped");
    }

    /** Drops every user; a registered one is reported removed unless events are stopped. */
    public void releaseAccounts() {
        synchronized (lock) {
            for (final User user : users.values()) {
                if (user.state == USER_REGISTERED || user.state == USER_REGISTERING) {
                    post("user released", new Runnable() {
                        @Override
                        public void run() {
                            onUserRemoved(user.id);
                        }
                    });
                }
            }
            users.clear();
            pendingAccounts.clear();
        }
    }

    /** Stops the engine; a later initialize starts it again. */
    public void shutdown() {
        synchronized (lock) {
            clearState();
            started = false;
            listener = null;
        }
        log("shut down");
    }

    /**
     * The network changed: every registered STUN binding runs its discovery again.
     */
    public void onNetworkChanged() {
        synchronized (lock) {
            log("network changed");
            for (Binding binding : bindings.values()) {
                if (binding.registered) {
                    discover(binding);
                }
            }
        }
    }

    /** Engine log off (the app's "pause"): no more lines go to the log file. */
    public void onPause() {
        log("debug log stopped");
        logFilePath = null;
    }

    /** Engine log on: every request and event is written to the file from now on. */
    public void setLogFilePath(String path) {
        if (path != null) {
            File parent = new File(path).getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
        }
        logFilePath = path;
        log("debug log started: " + path);
    }

    /** Writes one line into the engine log. */
    public void logLine(String line) {
        String path = logFilePath;
        Log.i(TAG, line);
        if (path != null) {
            try {
                appendToLog(path, line);
            } catch (IOException e) {
                throw new ServiceException("logLine | " + e.getMessage());
            }
        }
    }

    public String getLibraryRevision() {
        return REVISION;
    }

    /**
     * Forgets every user, as before the accounts are loaded again; the app's registry of running
     * accounts (given to the engine as accountRegistry) is emptied with them, so the accounts
     * loaded next do not sit beside the users of the engine's last run.
     */
    public void resetUserState() {
        synchronized (lock) {
            users.clear();
            pendingAccounts.clear();
            selectedUserId = -1;
        }
        if (accountRegistry != null) {
            accountRegistry.clear();
        }
    }

    /** Events sent through it reach the listener at once, on the caller's thread. */
    public Dispatcher getEventDispatcher() {
        return dispatcher;
    }

    /** Events sent through it reach the listener on the engine thread, after pending callbacks. */
    public EventHandler getEventHandler() {
        return eventHandler;
    }

    /** Delivers an app event to the listener given to initialize, on the caller's thread. */
    public final class Dispatcher {
        private Dispatcher() {
        }

        public void dispatch(int what, Object value) {
            ValueListener target = listener;
            if (target != null) {
                target.onEvent(what, value);
            } else {
                Log.w(TAG, "event " + what + " dropped: engine not initialized");
            }
        }
    }

    /** Queues an app event to the listener given to initialize, on the engine thread. */
    public final class EventHandler {
        private EventHandler() {
        }

        public void sendEvent(final int what, final Object value) {
            post("app event " + what, new Runnable() {
                @Override
                public void run() {
                    dispatcher.dispatch(what, value);
                }
            });
        }
    }

    // ==================================== Users ====================================

    /**
     * Creates an unregistered user. For SIP the strings are username, password, outbound proxy,
     * domain, display name and caller id; for IAX username, password, host, context, caller id
     * and caller number.
     *
     * @return the user id
     * @throws ConfigException while the engine is not started (the caller may try again)
     */
    public int a3(Protocol protocol, String username, String password, String s3, String s4,
                  String s5, String s6) throws ConfigException {
        synchronized (lock) {
            if (!started) {
                throw new ConfigException("createUser | engine not started");
            }
            String domain;
            if (protocol == Protocol.PROTO_SIP) {
                domain = s4;
            } else if (protocol == Protocol.PROTO_IAX) {
                domain = s3;
            } else {
                throw new ServiceException("createUser | unsupported protocol " + protocol);
            }
            User user = new User(nextUserId++, protocol, username, password, domain);
            users.put(user.id, user);
            log("user " + user.id + " created: " + user.contact());
            return user.id;
        }
    }

    /**
     * Creates a user as a3 does and registers it at once.
     */
    public int createUser(Protocol protocol, String username, String password, String s3, String s4,
                          String s5, String s6) throws ConfigException {
        synchronized (lock) {
            int userId = a3(protocol, username, password, s3, s4, s5, s6);
            startRegistration(users.get(userId));
            return userId;
        }
    }

    /**
     * Registers the user. The result (registered, or failed with a cause when the user has no
     * domain) is reported once a listener for the user has been added.
     *
     * @throws ServiceException "registerUser | WAIT" while the user's unregistration is in flight
     */
    public void registerUser(int userId) {
        synchronized (lock) {
            requireStarted("registerUser");
            User user = requireUser("registerUser", userId);
            if (user.unregisterPending) {
                throw new ServiceException("registerUser | WAIT");
            }
            startRegistration(user);
        }
    }

    /** Unregisters the user; onUserRemoved follows. */
    public void unregisterUser(int userId) {
        unregister(userId, -1);
    }

    /**
     * Unregisters the user of the account; the account stays pending until it is done.
     */
    public void unregisterUser(int userId, int accountId) {
        unregister(userId, accountId);
    }

    public boolean isUnregisterPending(int userId) {
        synchronized (lock) {
            User user = users.get(userId);
            return user != null && user.unregisterPending;
        }
    }

    /** Sends the user's unregistration again if it is still registered or pending. */
    public void retryUnregister(int userId) {
        synchronized (lock) {
            User user = users.get(userId);
            if (user != null && (user.unregisterPending || user.state != USER_IDLE)) {
                user.unregisterPending = true;
                submitUnregister(user);
            }
        }
    }

    public boolean isAccountPending(int accountId) {
        synchronized (lock) {
            return pendingAccounts.contains(accountId);
        }
    }

    /**
     * Before a new user is set up for the account, its earlier users that are unregistered and
     * have nothing in flight are released.
     */
    public void prepareAccount(int accountId) {
        synchronized (lock) {
            Iterator<User> it = users.values().iterator();
            while (it.hasNext()) {
                User user = it.next();
                if (user.accountId == accountId && user.state == USER_IDLE && !user.unregisterPending) {
                    log("user " + user.id + " of account " + accountId + " released");
                    it.remove();
                }
            }
        }
    }

    /** Drops the user at once; a registered one is reported removed. */
    public void releaseUser(int userId) {
        synchronized (lock) {
            final User user = requireUser("releaseUser", userId);
            users.remove(userId);
            if (user.state == USER_REGISTERED || user.state == USER_REGISTERING) {
                post("user released", new Runnable() {
                    @Override
                    public void run() {
                        onUserRemoved(user.id);
                    }
                });
            }
        }
    }

    /** Forgets what is left of the user's session; an unknown id is already gone. */
    public void onSessionRemoved(int userId) {
        synchronized (lock) {
            if (users.remove(userId) != null) {
                log("user " + userId + " removed");
            }
            Iterator<Subscription> it = subscriptions.values().iterator();
            while (it.hasNext()) {
                if (it.next().userId == userId) {
                    it.remove();
                }
            }
        }
    }

    /** The app now listens to the user: a registration result kept back is reported. */
    public void notifyListenerAdded(final int userId) {
        post("listener added " + userId, new Runnable() {
            @Override
            public void run() {
                User user;
                synchronized (lock) {
                    user = users.get(userId);
                    if (user == null) {
                        return;
                    }
                    user.listenerAdded = true;
                }
                reportRegistration(user);
            }
        });
    }

    /** Makes the user the current one, which messages are sent from. */
    public void selectUser(int userId) {
        synchronized (lock) {
            requireUser("selectUser", userId);
            selectedUserId = userId;
        }
    }

    public void setRegistrationExpiry(int userId, int seconds) {
        synchronized (lock) {
            requireUser("setRegistrationExpiry", userId).expiry = seconds > 0 ? seconds : DEFAULT_EXPIRY_SECONDS;
        }
    }

    public void addCodec(int userId, CodecType codec) {
        synchronized (lock) {
            List<CodecType> list = requireUser("addCodec", userId).codecs;
            if (!list.contains(codec)) {
                list.add(codec);
            }
        }
    }

    public void clearCodecs(int userId) {
        synchronized (lock) {
            requireUser("clearCodecs", userId).codecs.clear();
        }
    }

    /** Adds (add true) or removes a SIP header the user's requests carry. */
    public void setCustomHeader(int userId, boolean add, String name, String value) {
        synchronized (lock) {
            User user = requireUser("setCustomHeader", userId);
            if (add) {
                user.headers.put(name, value);
            } else {
                user.headers.remove(name);
            }
        }
    }

    /** Whether users get reliable provisional responses (100rel), as the app configured. */
    public boolean isUserFlagEnabled() {
        synchronized (lock) {
            return reliableProvisional;
        }
    }

    /** This engine keeps a per-user preconditions setting (u7). */
    public boolean isPreconditionsSupported() {
        return true;
    }

    /** A copy of the STUN server the app configured, for users without their own. */
    public NatTraversalBinding.Endpoint getDefaultStunEndpoint() {
        synchronized (lock) {
            NatTraversalBinding.Endpoint stun = defaultStun != null ? defaultStun : getStunServerConfig();
            return new NatTraversalBinding.Endpoint(stun.host, stun.port, stun.timestamp);
        }
    }

    // User settings the engine keeps.

    /** Authentication username. */
    public void d1(int userId, String authUsername) {
        putSetting("d1", userId, "authUsername", authUsername);
    }

    /** Keep-alive: 0 off, -1 engine default, else seconds. */
    public void q6(int userId, int keepAlive) {
        putSetting("q6", userId, "keepAlive", keepAlive);
    }

    /** Signalling transport. */
    public void a8(int userId, TransportType transport) {
        putSetting("a8", userId, "transport", transport);
    }

    public void setRportForSignaling(int userId, int enabled) {
        putSetting("setRportForSignaling", userId, "rportSignaling", enabled);
    }

    public void setRportForMedia(int userId, int enabled) {
        putSetting("setRportForMedia", userId, "rportMedia", enabled);
    }

    /** DTMF mode. */
    public void a6(int userId, DtmfMode mode) {
        putSetting("a6", userId, "dtmfMode", mode);
    }

    /** SIP INFO DTMF: 1 symbolic, 0 numeric. */
    public void q9(int userId, int symbolic) {
        putSetting("q9", userId, "dtmfSymbolic", symbolic);
    }

    /** Reliable provisional responses (100rel). */
    public void l3(int userId, boolean enabled) {
        putSetting("l3", userId, "reliableProvisional", enabled);
    }

    /** Secure (sips) URI mode. */
    public void m8(int userId, SecureUriMode mode, String option1, String option2) {
        putSetting("m8", userId, "secureUri", mode + "," + option1 + "," + option2);
    }

    /** SRTP key exchange. */
    public void p7(int userId, SrtpKeyExchange keyExchange) {
        putSetting("p7", userId, "srtp", keyExchange);
    }

    /** Preconditions (RFC 3312). */
    public void u7(int userId, boolean enabled) {
        putSetting("u7", userId, "preconditions", enabled);
    }

    /** Subscription to the registration event package. */
    public void u9(int userId, boolean enabled) {
        putSetting("u9", userId, "regEvent", enabled);
    }

    /** Video format parameters in SDP. */
    public void v1(int userId, boolean enabled) {
        putSetting("v1", userId, "videoFmtp", enabled);
    }

    /** ZRTP on or off. */
    public void o7(int userId, boolean enabled) {
        putSetting("o7", userId, "zrtp", enabled);
    }

    /** ZRTP timeout: -1 engine default, else seconds. */
    public void o8(int userId, int timeout) {
        putSetting("o8", userId, "zrtpTimeout", timeout);
    }

    /** Clears the user's ZRTP hash list. */
    public void n8(int userId) {
        clearList("n8", userId, "zrtpHash");
    }

    /** Clears the user's ZRTP cipher list. */
    public void n0(int userId) {
        clearList("n0", userId, "zrtpCipher");
    }

    /** Clears the user's ZRTP auth tag list. */
    public void o2(int userId) {
        clearList("o2", userId, "zrtpAuthTag");
    }

    /** Clears the user's ZRTP key agreement list. */
    public void o4(int userId) {
        clearList("o4", userId, "zrtpKeyAgreement");
    }

    /** Clears the user's ZRTP SAS type list. */
    public void o6(int userId) {
        clearList("o6", userId, "zrtpSasType");
    }

    public void n7(int userId, ZrtpHash hash) {
        addToList("n7", userId, "zrtpHash", hash);
    }

    public void n9(int userId, ZrtpCipher cipher) {
        addToList("n9", userId, "zrtpCipher", cipher);
    }

    public void o1(int userId, ZrtpAuthTag authTag) {
        addToList("o1", userId, "zrtpAuthTag", authTag);
    }

    public void o3(int userId, ZrtpKeyAgreement keyAgreement) {
        addToList("o3", userId, "zrtpKeyAgreement", keyAgreement);
    }

    public void o5(int userId, ZrtpSasType sasType) {
        addToList("o5", userId, "zrtpSasType", sasType);
    }

    // ==================================== Calls ====================================

    /**
     * Dials peer from the user and puts the new call's id into outCallId. The app hears of the
     * new outgoing call (onCallIncoming), then that the far end rings (onCallHoldStarted).
     */
    public void requestPeerInfo(int userId, String peer, StringBuffer outCallId) {
        outCallId.append(dial("requestPeerInfo", userId, peer).id);
    }

    /**
     * Dials peer from the user's STUN-mapped address; refused when the user has no binding
     * through a traversable NAT.
     */
    public void fetchPeerInfo(int userId, String peer) {
        synchronized (lock) {
            boolean mapped = false;
            for (Binding binding : bindings.values()) {
                mapped |= binding.eventId == userId && binding.registered && isTraversable(binding.natType);
            }
            if (!mapped) {
                throw new ServiceException("fetchPeerInfo | no STUN mapping for user " + userId);
            }
        }
        dial("fetchPeerInfo", userId, peer);
    }

    /** Answers a ringing incoming call; the media starts (onCallAudioCodecSelected). */
    public void connectCall(int callId) {
        synchronized (lock) {
            EngineCall call = requireCall("connectCall", callId);
            if (call.state != CALL_INCOMING) {
                throw new ServiceException("connectCall | call " + callId + " is not ringing");
            }
            startMedia(call);
        }
    }

    /** Tells the caller of an incoming call that it rings here (180). */
    public void resumeCall(int callId) {
        synchronized (lock) {
            EngineCall call = requireCall("resumeCall", callId);
            if (call.state != CALL_INCOMING) {
                throw new ServiceException("resumeCall | call " + callId + " is not ringing");
            }
            call.alerting = true;
            log("call " + callId + " ringing");
        }
    }

    /** Rejects a ringing incoming call; reported with cause CALL_REJECTED. */
    public void releaseCall(int callId) {
        synchronized (lock) {
            EngineCall call = requireCall("releaseCall", callId);
            if (call.state != CALL_INCOMING) {
                throw new ServiceException("releaseCall | call " + callId + " is not ringing");
            }
            clearCall(call, false, CAUSE_CALL_REJECTED);
        }
    }

    /** Hangs up the call in any state; reported with cause NORMAL_CLEARING. */
    public void prepareCall(int callId) {
        synchronized (lock) {
            clearCall(requireCall("prepareCall", callId), true, CAUSE_NORMAL_CLEARING);
        }
    }

    /** Puts a connected call on hold; onCallHoldRequested follows. */
    public void endCall(int callId) {
        synchronized (lock) {
            final EngineCall call = requireCall("endCall", callId);
            if (call.state != CALL_CONNECTED) {
                throw new ServiceException("endCall | call " + callId + " is not connected");
            }
            call.state = CALL_HELD;
            post("hold " + callId, new Runnable() {
                @Override
                public void run() {
                    onCallHoldRequested(call.id, LibResult.E_LIBRESULT_OK);
                }
            });
        }
    }

    /** Takes a held call off hold; onCallUnholdCompleted follows. */
    public void answerCall(int callId) {
        synchronized (lock) {
            final EngineCall call = requireCall("answerCall", callId);
            if (call.state != CALL_HELD) {
                throw new ServiceException("answerCall | call " + callId + " is not held");
            }
            call.state = CALL_CONNECTED;
            post("unhold " + callId, new Runnable() {
                @Override
                public void run() {
                    onCallUnholdCompleted(call.id, LibResult.E_LIBRESULT_OK);
                }
            });
        }
    }

    /** Declines the video offered in the call; it goes on as audio only. */
    public void declineVideo(int callId) {
        synchronized (lock) {
            requireCall("declineVideo", callId).videoDeclined = true;
        }
    }

    /**
     * Blind transfer of the call to destination: the far end accepts it
     * (onCallTransferAccepted), then the call is cleared.
     */
    public void transferCall(int callId, String destination) {
        synchronized (lock) {
            EngineCall call = requireCall("transferCall", callId);
            if (destination == null || destination.trim().isEmpty()) {
                throw new ServiceException("transferCall | empty destination");
            }
            requireEstablished("transferCall", call);
            log("call " + callId + " transferred to " + destination);
            transferAway(call);
        }
    }

    /**
     * Attended transfer: the far end of callId is connected to the far end of otherCallId, and
     * both calls are cleared here.
     */
    public void mergeCalls(int callId, int otherCallId) {
        synchronized (lock) {
            EngineCall call = requireCall("mergeCalls", callId);
            EngineCall other = requireCall("mergeCalls", otherCallId);
            requireEstablished("mergeCalls", call);
            requireEstablished("mergeCalls", other);
            transferAway(call);
            clearCall(other, true, CAUSE_NORMAL_CLEARING);
        }
    }

    /**
     * Accepts the far end's transfer request on the call: the transfer target is dialled and the
     * new call's id goes into outCallId.
     */
    public void getTransferStatus(int callId, StringBuffer outCallId) {
        synchronized (lock) {
            final EngineCall call = requireCall("getTransferStatus", callId);
            if (call.transferNumber == null) {
                throw new ServiceException("getTransferStatus | no transfer request on call " + callId);
            }
            EngineCall target = new EngineCall(nextCallId++, call.userId, call.transferNumber, false);
            target.state = CALL_ALERTING;
            calls.put(target.id, target);
            call.transferNumber = null;
            call.transferName = null;
            outCallId.append(target.id);
            post("transfer accepted " + callId, new Runnable() {
                @Override
                public void run() {
                    onCallTransferAccepted(call.id);
                }
            });
        }
    }

    /** Refuses the far end's transfer request on the call. */
    public void rejectTransfer(int callId, int cause) {
        synchronized (lock) {
            EngineCall call = requireCall("rejectTransfer", callId);
            if (call.transferNumber == null) {
                throw new ServiceException("rejectTransfer | no transfer request on call " + callId);
            }
            call.transferNumber = null;
            call.transferName = null;
            log("transfer on call " + callId + " refused, cause " + cause);
        }
    }

    /**
     * Marks the call's ZRTP short authentication string verified (or not); the security level
     * follows.
     */
    public void setCallSecure(int callId, final boolean secure) {
        synchronized (lock) {
            final EngineCall call = requireCall("setCallSecure", callId);
            requireEstablished("setCallSecure", call);
            call.secure = secure;
            post("security " + callId, new Runnable() {
                @Override
                public void run() {
                    onCallSecurityLevelChanged(call.id, ChannelType.E_CHANNEL_AUDIO, secure
                            ? CallSecurityMode.E_CALL_SECURITY_ZRTP_SRTP
                            : CallSecurityMode.E_CALL_SECURITY_ZRTP_UNCOFRIMED);
                }
            });
        }
    }

    /**
     * Sends a DTMF tone (RFC 4733 code, see DtmfTone) in the call's signalling; sendDtmf
     * acknowledges it.
     */
    public void sendSignalingDtmf(final int callId, final int code) {
        synchronized (lock) {
            EngineCall call = requireCall("sendSignalingDtmf", callId);
            requireEstablished("sendSignalingDtmf", call);
            if (DtmfTone.fromCode(code) == null) {
                throw new ServiceException("sendSignalingDtmf | invalid tone " + code);
            }
            post("dtmf " + code, new Runnable() {
                @Override
                public void run() {
                    sendDtmf(callId, code);
                }
            });
        }
    }

    /**
     * Plays a DTMF tone (RFC 4733 code) into the audio of the connected call;
     * sendDtmfToActiveCall acknowledges it.
     */
    public void sendInbandDtmf(final int code) {
        synchronized (lock) {
            if (DtmfTone.fromCode(code) == null) {
                throw new NativeException("sendInbandDtmf | invalid tone " + code);
            }
            boolean active = false;
            for (EngineCall call : calls.values()) {
                active |= call.state == CALL_CONNECTED;
            }
            if (!active) {
                throw new NativeException("sendInbandDtmf | no connected call");
            }
            post("inband dtmf " + code, new Runnable() {
                @Override
                public void run() {
                    sendDtmfToActiveCall(code);
                }
            });
        }
    }

    /** Microphone mute for every call. */
    public void setMuted(boolean muted) {
        synchronized (lock) {
            this.muted = muted;
        }
        log("muted " + muted);
    }

    // Recording: the engine writes the call's mixed audio as a WAV file. Calls carry no audio
    // here, so the file holds silence for the recorded time.

    public void startCallRecording(int callId, String path, RecordingMode mode) {
        synchronized (lock) {
            EngineCall call = requireCall("startCallRecording", callId);
            if (path == null || path.isEmpty()) {
                throw new ServiceException("startCallRecording | no file");
            }
            call.recordingPath = path;
            call.recordingMode = mode;
        }
    }

    public void startRecording(int callId) {
        synchronized (lock) {
            EngineCall call = requireCall("startRecording", callId);
            if (call.recordingPath == null) {
                throw new ServiceException("startRecording | no recording set up for call " + callId);
            }
            try {
                writeWav(call.recordingPath, 0);
            } catch (IOException e) {
                throw new ServiceException("startRecording | " + e.getMessage());
            }
            call.recordingStartedAt = System.currentTimeMillis();
            log("recording call " + callId + " (" + call.recordingMode + ") to " + call.recordingPath);
        }
    }

    public void stopRecording(int callId) {
        synchronized (lock) {
            finishRecording(requireCall("stopRecording", callId));
        }
    }

    public void removeRecording(int callId) {
        synchronized (lock) {
            EngineCall call = requireCall("removeRecording", callId);
            finishRecording(call);
            call.recordingPath = null;
            call.recordingMode = null;
        }
    }

    // Conferences: an audio bridge mixing linked calls.

    /** Reserves a new conference id. */
    public int generateId() {
        synchronized (lock) {
            int id = nextConferenceId++;
            bridges.put(id, new Bridge());
            return id;
        }
    }

    public void linkConferenceCall(int conferenceId, int callId) {
        synchronized (lock) {
            Bridge bridge = requireBridge("linkConferenceCall", conferenceId);
            requireCall("linkConferenceCall", callId);
            bridge.calls.add(callId);
        }
    }

    public void unlinkConferenceCall(int conferenceId, int callId) {
        synchronized (lock) {
            requireBridge("unlinkConferenceCall", conferenceId).calls.remove(callId);
        }
    }

    /** The bridge starts mixing its calls (Conference.start). */
    public void registerConference(int conferenceId) {
        synchronized (lock) {
            requireBridge("registerConference", conferenceId).mixing = true;
        }
    }

    /** The bridge stops mixing (Conference.stop): its connected calls go on hold, as endCall. */
    public void unregisterConference(int conferenceId) {
        synchronized (lock) {
            Bridge bridge = requireBridge("unregisterConference", conferenceId);
            bridge.mixing = false;
            for (int callId : bridge.calls) {
                if (calls.get(callId).state == CALL_CONNECTED) {
                    endCall(callId);
                }
            }
        }
    }

    /** The bridge is put on hold (Conference.hold). */
    public void startConference(int conferenceId) {
        synchronized (lock) {
            requireBridge("startConference", conferenceId).held = true;
        }
    }

    /** The bridge is taken off hold (Conference.unhold). */
    public void removeConference(int conferenceId) {
        synchronized (lock) {
            requireBridge("removeConference", conferenceId).held = false;
        }
    }

    /** The bridge is released (Conference.destroy). */
    public void stopConference(int conferenceId) {
        synchronized (lock) {
            requireBridge("stopConference", conferenceId);
            bridges.remove(conferenceId);
        }
    }

    // ==================================== Messages ====================================

    /**
     * Sends a text message to the contact from the current user (the selected one, else the
     * first registered one); length is body's size in UTF-8. The message's numeric id goes into
     * outMessageId, and onMessageSent follows with that id.
     */
    public void sendMessageInternal(final int contactId, final int length, String body, StringBuffer outMessageId) {
        final int messageId;
        final byte[] bytes;
        final int senderId;
        synchronized (lock) {
            requireStarted("sendMessageInternal");
            senderId = currentUser();
            if (senderId == -1) {
                throw new ServiceException("sendMessageInternal | no user to send from");
            }
            if (body == null) {
                throw new ServiceException("sendMessageInternal | no body");
            }
            bytes = body.getBytes(StandardCharsets.UTF_8);
            if (bytes.length != length) {
                throw new ServiceException("sendMessageInternal | length " + length + " does not match the body");
            }
            messageId = nextMessageId++;
            Subscription contact = subscriptions.get(contactId);
            log("message " + messageId + " from user " + senderId + " to contact " + contactId
                    + (contact != null ? " " + contact.contact : ""));
        }
        outMessageId.append(messageId);
        post("message " + messageId + " sent", new Runnable() {
            @Override
            public void run() {
                onMessageSent(senderId, 0, messageId, length, bytes);
            }
        });
    }

    // ==================================== Transport probes ====================================

    /**
     * Starts a SIP transport probe for the account data and returns its id. The probe reports
     * its stages (onProbeState: CONFIG, then TLS, then TCP) and ends with onProbeSuccess, or with
     * onProbeFailed when there is no domain to probe. TLS is found when TLS is configured (CA
     * certificates and an SSL method), else TCP.
     */
    public int createSession(String domain, String proxy, String username, String authUsername, String password) {
        synchronized (lock) {
            requireStarted("createSession");
            final int probeId = nextProbeId++;
            int localPort = getLocalPort();
            String target = domain != null && !domain.isEmpty() ? domain : proxy;
            log("probe " + probeId + " for " + username + "@" + target + " from port " + localPort);
            int step = 1;
            postProbeState(probeId, ProbeType.E_PROBE_CONFIG, step++);
            if (target == null || target.isEmpty()) {
                post("probe " + probeId + " failed", new Runnable() {
                    @Override
                    public void run() {
                        onProbeFailed(probeId, CAUSE_NO_ROUTE);
                    }
                }, step * REPLY_DELAY_MS);
                return probeId;
            }
            postProbeState(probeId, ProbeType.E_PROBE_TLS, step++);
            TransportType found = TransportType.E_TRANSPORT_TLS;
            if (caCertificates == null || !sslConfigured) {
                post("probe " + probeId + " TLS error", new Runnable() {
                    @Override
                    public void run() {
                        onProbeError(probeId, ProbeType.E_PROBE_TLS, CAUSE_TEMPORARY_FAILURE);
                    }
                }, step++ * REPLY_DELAY_MS);
                postProbeState(probeId, ProbeType.E_PROBE_TCP, step++);
                found = TransportType.E_TRANSPORT_TCP;
            }
            final TransportType transport = found;
            post("probe " + probeId + " found " + transport, new Runnable() {
                @Override
                public void run() {
                    onProbeSuccess(probeId, transport);
                }
            }, step * REPLY_DELAY_MS);
            return probeId;
        }
    }

    // ==================================== Presence ====================================

    /**
     * Subscribes the user to the contact's presence; the subscription's handle goes into
     * outHandle. The contact's state arrives when the far end notifies it.
     */
    public void g1(int userId, String contact, StringBuffer outHandle, int expires, int retries, int flags) {
        int handle;
        synchronized (lock) {
            requireStarted("g1");
            requireUser("g1", userId);
            handle = nextHandle++;
            subscriptions.put(handle, new Subscription(userId, contact, expires));
        }
        outHandle.append(handle);
    }

    /** Ends the subscription. */
    public void g2(int handle) {
        synchronized (lock) {
            requireSubscription("g2", handle);
            subscriptions.remove(handle);
        }
    }

    /** Refreshes the subscription. */
    public void g3(int handle) {
        synchronized (lock) {
            requireSubscription("g3", handle);
        }
    }

    /** Refuses a watcher's request to see our presence. */
    public void p3(int requestId, RejectionReason reason, String text) {
        synchronized (lock) {
            requireWatcher("p3", requestId);
            watcherRequests.remove(requestId);
            log("watcher request " + requestId + " refused: " + reason);
        }
    }

    /** Accepts a watcher's request, or tells an accepted watcher our new state. */
    public void p4(int requestId, ContactState state, String note) {
        synchronized (lock) {
            WatcherRequest request = requireWatcher("p4", requestId);
            request.accepted = true;
            request.state = state;
            request.note = note;
        }
    }

    /**
     * Publishes the user's own presence; onPublicationSucceeded follows for a registered user,
     * onPublicationFailed otherwise.
     */
    public void p5(final int userId, ContactState state, String note, int expires) {
        synchronized (lock) {
            User user = requireUser("p5", userId);
            user.settings.put("presence", state + "," + note);
            log("user " + userId + " presence: " + state + "," + note);
            final boolean registered = user.state == USER_REGISTERED;
            post("publish " + userId, new Runnable() {
                @Override
                public void run() {
                    if (registered) {
                        onPublicationSucceeded(userId);
                    } else {
                        onPublicationFailed(userId);
                    }
                }
            });
        }
    }

    // ==================================== STUN bindings ====================================

    /** Starts the NAT traversal (STUN) module; createHandle needs it. */
    public void initialize() {
        synchronized (lock) {
            natInitialized = true;
        }
    }

    public int createHandle() {
        synchronized (lock) {
            if (!natInitialized) {
                throw new NativeException("createHandle | NAT traversal not initialized");
            }
            Binding binding = new Binding(nextHandle++);
            bindings.put(binding.handle, binding);
            return binding.handle;
        }
    }

    public void setHost(int handle, String host) {
        synchronized (lock) {
            requireBinding("setHost", handle).host = host;
        }
    }

    public void setPort(int handle, int port) {
        synchronized (lock) {
            requireBinding("setPort", handle).port = port;
        }
    }

    public void setTimestamp(int handle, long timestamp) {
        synchronized (lock) {
            requireBinding("setTimestamp", handle).timestamp = timestamp;
        }
    }

    /** Ties the binding to an app id (the user that uses it). */
    public void setEventId(int handle, int eventId) {
        synchronized (lock) {
            requireBinding("setEventId", handle).eventId = eventId;
        }
    }

    /**
     * Starts the binding's discovery; its NAT type is then handed to BindingRegistry. No STUN
     * request leaves this stand-in, so the type found is E_NETWORK_UNKNOWN.
     */
    public void register(int handle) {
        synchronized (lock) {
            Binding binding = requireBinding("register", handle);
            binding.registered = true;
            discover(binding);
        }
    }

    public void deactivate(int handle) {
        synchronized (lock) {
            requireBinding("deactivate", handle).registered = false;
        }
    }

    // ==================================== Media and security settings ====================================

    public void setDumpDirectory(String directory) {
        synchronized (lock) {
            dumpDirectory = directory;
        }
    }

    public void setCacheDirectory(String directory) {
        synchronized (lock) {
            cacheDirectory = directory;
        }
    }

    /** The ZRTP cache file; "" closes it. */
    public void setZrtpCacheFile(String path) {
        synchronized (lock) {
            zrtpCacheFile = path == null || path.isEmpty() ? null : path;
        }
        log("ZRTP cache " + (path == null || path.isEmpty() ? "closed" : path));
    }

    /** The device's audio: sample rate and buffer size in frames. */
    public void setAudioParams(int sampleRate, int bufferSize) {
        synchronized (lock) {
            this.sampleRate = sampleRate;
            this.bufferSize = bufferSize;
        }
    }

    /** Chooses the audio driver; applyAudioSettings makes it the active one. */
    public void setAudioDriver(int driver, int inputDevice, int outputDevice) {
        synchronized (lock) {
            audioDriver = new int[]{driver, inputDevice, outputDevice};
        }
    }

    public void applyAudioSettings() {
        synchronized (lock) {
            activeAudioDriver = audioDriver.clone();
        }
        log("audio driver " + activeAudioDriver[0]);
    }

    /** Resampler quality. */
    public void setResamplerMode(int mode) {
        if (mode < 0) {
            throw new ServiceException("setResamplerMode | invalid mode " + mode);
        }
        synchronized (lock) {
            resamplerMode = mode;
        }
    }

    public void setEchoCancellation(boolean enabled) {
        synchronized (lock) {
            echoCancellation = enabled;
        }
    }

    public void setAutomaticGainControl(boolean enabled) {
        synchronized (lock) {
            autoGainControl = enabled;
        }
    }

    public void setNoiseSuppression(boolean enabled) {
        synchronized (lock) {
            noiseSuppression = enabled;
        }
    }

    /** With detailed errors, ErrorInfo messages carry the cause value. */
    public void setDetailedErrors(boolean enabled) {
        synchronized (lock) {
            detailedErrors = enabled;
        }
    }

    public void enableSpeakerGain(boolean enabled) {
        synchronized (lock) {
            speakerGainEnabled = enabled;
        }
    }

    public void setSpeakerGain(int gain) {
        synchronized (lock) {
            speakerGain = gain;
        }
    }

    /** Puts the audio processing settings made so far into effect. */
    public void applyDefaults() {
        synchronized (lock) {
            log("audio processing: echo cancellation " + echoCancellation + ", gain control "
                    + autoGainControl + ", noise suppression " + noiseSuppression);
        }
    }

    /** Applies the configuration anew: the codec list starts empty for addCodec to fill again. */
    public void applySettings() {
        synchronized (lock) {
            codecs.clear();
        }
        log("settings applied");
    }

    /** Adds a codec to the engine's list, which users without their own list use. */
    public void addCodec(CodecType codec) {
        synchronized (lock) {
            if (!codecs.contains(codec)) {
                codecs.add(codec);
            }
        }
    }

    /** The CA certificates (PEM) that TLS peers are checked against. */
    public void setCaCertificates(byte[] certificates) {
        synchronized (lock) {
            caCertificates = certificates;
        }
    }

    public void addCaCertificate(byte[] certificate) {
        if (certificate == null || certificate.length == 0) {
            throw new ServiceException("addCaCertificate | empty certificate");
        }
        synchronized (lock) {
            extraCaCertificates.add(certificate);
        }
    }

    /**
     * Configures the TLS transport.
     *
     * @throws ServiceException when the TLS port is already taken by another transport
     */
    public void setSslConfig(boolean strongCiphersOnly, SslMethod method, String certificate,
                             String privateKey, String password) {
        synchronized (lock) {
            if (tlsPort == sipPort || tlsPort == iaxPort || tlsPort == rtpPort) {
                throw new ServiceException("setSslConfig | port " + tlsPort + " already in use");
            }
            this.strongCiphersOnly = strongCiphersOnly;
            this.sslMethod = method;
            sslConfigured = true;
        }
        log("TLS " + method + " on port " + tlsPort + (strongCiphersOnly ? ", strong ciphers only" : ""));
    }

    /** Moves the TLS transport to the given port. */
    public void resetPort(int port) {
        synchronized (lock) {
            tlsPort = port;
        }
    }

    // ==================================== Licence ====================================

    /**
     * Asks the licence server for a certificate. The server refuses every request:
     * onLicenseResult(FAILED, CERTIFICATE_REFUSED_MESSAGE).
     */
    public void requestCertificate(String url, String proxy, int type, String path, String username,
                                   String password, String deviceId, String serial, String version,
                                   String appId, String model, String certificate, int timeoutSeconds) {
        log("certificate request for device " + deviceId + " (" + model + ")");
        post("certificate refused", new Runnable() {
            @Override
            public void run() {
                onLicenseResult(DownloadResult.FAILED, CERTIFICATE_REFUSED_MESSAGE, null, null, null, null, null);
            }
        });
    }

    // ==================================== Errors and addresses ====================================

    /** The engine's error for a Q.850 cause value; an unknown value gives a generic one. */
    public ErrorInfo getErrorInfo(int cause) {
        String[] entry = CAUSES.get(cause);
        String code = entry != null ? entry[0] : "UNKNOWN_CAUSE";
        String text = entry != null ? entry[1] : "Unknown cause";
        synchronized (lock) {
            return new ErrorInfo(cause, code, detailedErrors ? text + " (cause " + cause + ")" : text);
        }
    }

    /**
     * Splits a SIP URI (sip: or sips:) into its user part and host.
     *
     * @throws ServiceException for anything else, e.g. a bare number
     */
    public void parseAddress(String address, StringBuffer outUser, StringBuffer outHost) {
        String rest = address == null ? "" : address.trim();
        String lower = rest.toLowerCase(Locale.US);
        if (lower.startsWith("sip:")) {
            rest = rest.substring(4);
        } else if (lower.startsWith("sips:")) {
            rest = rest.substring(5);
        } else {
            throw new ServiceException("parseAddress | not a SIP URI: " + address);
        }
        int params = rest.indexOf(';');
        if (params >= 0) {
            rest = rest.substring(0, params);
        }
        int at = rest.lastIndexOf('@');
        String user = at >= 0 ? rest.substring(0, at) : "";
        String host = at >= 0 ? rest.substring(at + 1) : rest;
        if (!host.matches("[A-Za-z0-9.\\-]+(:[0-9]{1,5})?|\\[[0-9A-Fa-f:.]+\\](:[0-9]{1,5})?")
                || !user.matches("[^\\s@:]*")) {
            throw new ServiceException("parseAddress | invalid SIP URI: " + address);
        }
        outUser.append(user);
        outHost.append(host);
    }

    /** An engine error: errorCode is the Q.850 cause value, causeCode its symbolic name. */
    public static class ErrorInfo {
        public final int errorCode;
        public final String causeCode;
        private final String message;

        ErrorInfo(int errorCode, String causeCode, String message) {
            this.errorCode = errorCode;
            this.causeCode = causeCode;
            this.message = message;
        }

        public String getMessage() {
            return message;
        }

        @Override
        public String toString() {
            return causeCode + " (" + errorCode + "): " + message;
        }
    }

    // ==================================== Remote party ====================================
    // The far end's side of a call, message or subscription, for a test or a start example. Each
    // method checks its arguments at once and the app hears of the event on the engine thread.

    /**
     * A call from peerNumber (shown as peerName) arrives for the user.
     *
     * @return the new call's id
     */
    public int simulateIncomingCall(final int userId, final String peerName, final String peerNumber) {
        synchronized (lock) {
            final User user = users.get(userId);
            if (user == null) {
                throw new IllegalArgumentException("No user " + userId);
            }
            final EngineCall call = new EngineCall(nextCallId++, userId, peerNumber, true);
            call.state = CALL_INCOMING;
            calls.put(call.id, call);
            final String peerUri = "sip:" + peerNumber + "@" + user.domain;
            post("incoming call " + call.id, new Runnable() {
                @Override
                public void run() {
                    onCallAnswered(userId, call.id, peerName, peerNumber, peerUri, "", 0);
                }
            });
            return call.id;
        }
    }

    /** The far end answers our outgoing call; its media starts (onCallAudioCodecSelected). */
    public void simulateRemoteAnswer(int callId) {
        synchronized (lock) {
            EngineCall call = remoteCall(callId);
            if (call.incoming || (call.state != CALL_DIALING && call.state != CALL_ALERTING)) {
                throw new IllegalStateException("Call " + callId + " is not an unanswered outgoing call");
            }
            startMedia(call);
        }
    }

    /** The far end turns our outgoing call down (e.g. CAUSE_USER_BUSY, CAUSE_CALL_REJECTED). */
    public void simulateRemoteReject(int callId, int cause) {
        synchronized (lock) {
            EngineCall call = remoteCall(callId);
            if (call.incoming || (call.state != CALL_DIALING && call.state != CALL_ALERTING)) {
                throw new IllegalStateException("Call " + callId + " is not an unanswered outgoing call");
            }
            clearCall(call, false, cause);
        }
    }

    /** The far end hangs up (or, for an incoming call still ringing, gives up). */
    public void simulateRemoteHangup(int callId) {
        synchronized (lock) {
            clearCall(remoteCall(callId), true, CAUSE_NORMAL_CLEARING);
        }
    }

    /** The far end puts the call on hold (onCallProceeding). */
    public void simulateRemoteHold(final int callId) {
        synchronized (lock) {
            EngineCall call = remoteCall(callId);
            requireEstablished("simulateRemoteHold", call);
            call.remoteHeld = true;
            post("remote hold " + callId, new Runnable() {
                @Override
                public void run() {
                    onCallProceeding(callId);
                }
            });
        }
    }

    /** The far end takes the call off hold (onCallRingingBack). */
    public void simulateRemoteResume(final int callId) {
        synchronized (lock) {
            EngineCall call = remoteCall(callId);
            if (!call.remoteHeld) {
                throw new IllegalStateException("Call " + callId + " is not held by the far end");
            }
            call.remoteHeld = false;
            post("remote resume " + callId, new Runnable() {
                @Override
                public void run() {
                    onCallRingingBack(callId);
                }
            });
        }
    }

    /** The far end asks us to transfer the call to number (onCallTransferred). */
    public void simulateTransferRequest(final int callId, final String name, final String number) {
        synchronized (lock) {
            EngineCall call = remoteCall(callId);
            requireEstablished("simulateTransferRequest", call);
            call.transferName = name;
            call.transferNumber = number;
            final String address = "sip:" + number + "@" + users.get(call.userId).domain;
            post("transfer request " + callId, new Runnable() {
                @Override
                public void run() {
                    onCallTransferred(callId, name, number, address);
                }
            });
        }
    }

    /** A text message from fromNumber (shown as fromName) arrives for the user. */
    public void simulateIncomingMessage(final int userId, final String fromNumber, final String fromName,
                                        String text) {
        synchronized (lock) {
            if (!users.containsKey(userId)) {
                throw new IllegalArgumentException("No user " + userId);
            }
        }
        final byte[] body = text.getBytes(StandardCharsets.UTF_8);
        post("incoming message", new Runnable() {
            @Override
            public void run() {
                onMessageReceived(userId, 0, fromNumber, fromName, "text/plain", body.length, body);
            }
        });
    }

    /**
     * A watcher asks to see the user's presence (onSubscriptionRequested); the app answers with
     * p4 or p3.
     *
     * @return the request id
     */
    public int simulatePresenceSubscription(final int userId, final String fromName, final String fromNumber,
                                            final String fromDomain) {
        synchronized (lock) {
            if (!users.containsKey(userId)) {
                throw new IllegalArgumentException("No user " + userId);
            }
            final int requestId = nextHandle++;
            watcherRequests.put(requestId, new WatcherRequest(userId, fromNumber + "@" + fromDomain));
            post("watcher request " + requestId, new Runnable() {
                @Override
                public void run() {
                    onSubscriptionRequested(userId, requestId, fromName, fromNumber, fromDomain);
                }
            });
            return requestId;
        }
    }

    /** A contact we subscribed to (g1) tells its presence (onContactStateChanged per subscription). */
    public void simulateContactPresence(String contact, final ContactState state, final String note) {
        synchronized (lock) {
            for (final Map.Entry<Integer, Subscription> entry : subscriptions.entrySet()) {
                if (entry.getValue().contact.equals(contact)) {
                    final int userId = entry.getValue().userId;
                    post("presence of " + contact, new Runnable() {
                        @Override
                        public void run() {
                            onContactStateChanged(userId, entry.getKey(), state, note);
                        }
                    });
                }
            }
        }
    }

    // ==================================== Internals ====================================

    /** Under lock: the selected user, else the first registered one, else the first; -1 for none. */
    private int currentUser() {
        if (users.containsKey(selectedUserId)) {
            return selectedUserId;
        }
        for (User user : users.values()) {
            if (user.state == USER_REGISTERED) {
                return user.id;
            }
        }
        return users.isEmpty() ? -1 : users.keySet().iterator().next();
    }

    private void post(String what, Runnable event) {
        post(what, event, REPLY_DELAY_MS);
    }

    /** Runs event on the engine thread after delayMs, unless events are stopped by then. */
    private void post(final String what, final Runnable event, long delayMs) {
        worker.schedule(new Runnable() {
            @Override
            public void run() {
                if (eventsStopped) {
                    log("dropped: " + what);
                    return;
                }
                log("event: " + what);
                try {
                    event.run();
                } catch (Throwable t) {
                    Log.e(TAG, "callback for " + what + " failed", t);
                }
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    private void postProbeState(final int probeId, final ProbeType state, int step) {
        post("probe " + probeId + " " + state, new Runnable() {
            @Override
            public void run() {
                onProbeState(probeId, state);
            }
        }, step * REPLY_DELAY_MS);
    }

    private void log(String line) {
        Log.d(TAG, line);
        String path = logFilePath;
        if (path != null) {
            try {
                appendToLog(path, line);
            } catch (IOException e) {
                Log.w(TAG, "engine log: " + e.getMessage());
            }
        }
    }

    private static synchronized void appendToLog(String path, String line) throws IOException {
        String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try (OutputStream out = new FileOutputStream(path, true)) {
            out.write((stamp + " " + line + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    private void clearState() {
        calls.clear();
        bridges.clear();
        bindings.clear();
        subscriptions.clear();
        watcherRequests.clear();
        users.clear();
        pendingAccounts.clear();
        selectedUserId = -1;
    }

    private static int checkPort(String name, int port) throws ConfigException {
        if (port < 1 || port > 65535) {
            throw new ConfigException("initialize | invalid " + name + " port " + port);
        }
        return port;
    }

    private void requireStarted(String op) {
        if (!started) {
            throw new ServiceException(op + " | engine not started");
        }
    }

    private User requireUser(String op, int userId) {
        User user = users.get(userId);
        if (user == null) {
            throw new ServiceException(op + " | unknown user " + userId);
        }
        return user;
    }

    private EngineCall requireCall(String op, int callId) {
        EngineCall call = calls.get(callId);
        if (call == null) {
            throw new ServiceException(op + " | unknown call " + callId);
        }
        return call;
    }

    private static void requireEstablished(String op, EngineCall call) {
        if (call.state != CALL_CONNECTED && call.state != CALL_HELD) {
            throw new ServiceException(op + " | call " + call.id + " is not established");
        }
    }

    private EngineCall remoteCall(int callId) {
        EngineCall call = calls.get(callId);
        if (call == null) {
            throw new IllegalArgumentException("No call " + callId);
        }
        return call;
    }

    private Bridge requireBridge(String op, int conferenceId) {
        Bridge bridge = bridges.get(conferenceId);
        if (bridge == null) {
            throw new ServiceException(op + " | unknown conference " + conferenceId);
        }
        return bridge;
    }

    private Binding requireBinding(String op, int handle) {
        Binding binding = bindings.get(handle);
        if (binding == null) {
            throw new NativeException(op + " | unknown handle " + handle);
        }
        return binding;
    }

    private Subscription requireSubscription(String op, int handle) {
        Subscription subscription = subscriptions.get(handle);
        if (subscription == null) {
            throw new ServiceException(op + " | unknown subscription " + handle);
        }
        return subscription;
    }

    private WatcherRequest requireWatcher(String op, int requestId) {
        WatcherRequest request = watcherRequests.get(requestId);
        if (request == null) {
            throw new ServiceException(op + " | unknown watcher request " + requestId);
        }
        return request;
    }

    private void putSetting(String op, int userId, String key, Object value) {
        synchronized (lock) {
            requireUser(op, userId).settings.put(key, value);
            log("user " + userId + " " + key + ": " + value);
        }
    }

    @SuppressWarnings("unchecked")
    private void addToList(String op, int userId, String key, Object value) {
        synchronized (lock) {
            User user = requireUser(op, userId);
            List<Object> list = (List<Object>) user.settings.get(key);
            if (list == null) {
                list = new ArrayList<>();
                user.settings.put(key, list);
            }
            list.add(value);
        }
    }

    private void clearList(String op, int userId, String key) {
        synchronized (lock) {
            requireUser(op, userId).settings.remove(key);
        }
    }

    /**
     * Under lock: sends the user's REGISTER, for which the app is first asked for its binding
     * parameters (custom headers); the result is reported by reportRegistration.
     */
    private void startRegistration(final User user) {
        user.state = USER_REGISTERING;
        post("binding parameters of user " + user.id, new Runnable() {
            @Override
            public void run() {
                onUserBindingRequested(user.id);
            }
        });
        post("registration of user " + user.id, new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (users.get(user.id) != user || user.state != USER_REGISTERING) {
                        return;
                    }
                    if (user.domain == null || user.domain.isEmpty()) {
                        user.state = USER_FAILED;
                        user.failureCause = CAUSE_NO_ROUTE;
                    } else {
                        user.state = USER_REGISTERED;
                        user.registeredAt = System.currentTimeMillis();
                    }
                    user.reportPending = true;
                }
                reportRegistration(user);
            }
        });
    }

    /** On the engine thread: reports the user's registration result once someone listens. */
    private void reportRegistration(User user) {
        int state;
        int cause;
        synchronized (lock) {
            if (!user.reportPending || !user.listenerAdded) {
                return;
            }
            user.reportPending = false;
            state = user.state;
            cause = user.failureCause;
        }
        if (state == USER_REGISTERED) {
            onRegistrationStateChanged(user.id, user.contact(), user.expiry, 0);
        } else if (state == USER_FAILED) {
            onCallFailed(user.id, 0, cause);
        }
    }

    private void unregister(int userId, int accountId) {
        synchronized (lock) {
            User user = requireUser("unregisterUser", userId);
            if (accountId >= 0) {
                user.accountId = accountId;
                pendingAccounts.add(accountId);
            }
            user.unregisterPending = true;
            submitUnregister(user);
        }
    }

    /** Under lock: sends the user's un-REGISTER; onUserRemoved reports it done. */
    private void submitUnregister(final User user) {
        post("unregistration of user " + user.id, new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (!user.unregisterPending) {
                        return;
                    }
                    user.unregisterPending = false;
                    user.state = USER_IDLE;
                    user.reportPending = false;
                    pendingAccounts.remove(user.accountId);
                }
                onUserRemoved(user.id);
            }
        });
    }

    /** Under lock: a new outgoing call, reported as created, then as ringing at the far end. */
    private EngineCall dial(String op, final int userId, String peer) {
        synchronized (lock) {
            requireStarted(op);
            requireUser(op, userId);
            if (peer == null || peer.trim().isEmpty()) {
                throw new ServiceException(op + " | empty destination");
            }
            final EngineCall call = new EngineCall(nextCallId++, userId, peer.trim(), false);
            call.state = CALL_DIALING;
            calls.put(call.id, call);
            log("call " + call.id + " from user " + userId + " to " + call.peer);
            post("call " + call.id + " created", new Runnable() {
                @Override
                public void run() {
                    onCallIncoming(userId, call.id, call.peer);
                }
            });
            post("call " + call.id + " alerting", new Runnable() {
                @Override
                public void run() {
                    synchronized (lock) {
                        if (calls.get(call.id) != call || call.state != CALL_DIALING) {
                            return;
                        }
                        call.state = CALL_ALERTING;
                    }
                    onCallHoldStarted(call.id);
                }
            });
            return call;
        }
    }

    /** Under lock: the call is connected; the first call with media opens the audio device. */
    private void startMedia(final EngineCall call) {
        boolean audioOpen = false;
        for (EngineCall other : calls.values()) {
            audioOpen |= other.mediaStarted;
        }
        final boolean openAudio = !audioOpen;
        call.state = CALL_CONNECTED;
        call.mediaStarted = true;
        final CodecType codec = negotiatedCodec(call.userId);
        post("call " + call.id + " connected", new Runnable() {
            @Override
            public void run() {
                onCallAudioCodecSelected(call.id, codec);
                if (openAudio) {
                    openAudioDevice();
                }
            }
        });
    }

    /** The first audio codec of the user's list, else of the engine's list. */
    private CodecType negotiatedCodec(int userId) {
        User user = users.get(userId);
        List<List<CodecType>> lists = new ArrayList<>();
        if (user != null) {
            lists.add(user.codecs);
        }
        lists.add(codecs);
        for (List<CodecType> list : lists) {
            for (CodecType codec : list) {
                if (codec.isAudio()) {
                    return codec;
                }
            }
        }
        return null;
    }

    /**
     * On the engine thread: reads the device's audio configuration from the app and asks it for
     * external audio. A hook that fails keeps the audio parameters set by setAudioParams.
     */
    private void openAudioDevice() {
        int driver = activeAudioDriver[0];
        int resampler = resamplerMode;
        int rate = sampleRate;
        int frames = bufferSize;
        try {
            driver = getAudioDriver();
            resampler = getResamplerMode();
            rate = getPreferredSampleRate();
            frames = getNativeBufferSize();
        } catch (RuntimeException e) {
            Log.w(TAG, "audio configuration: " + e);
        }
        log("audio device: driver " + driver + ", resampler " + resampler + ", " + rate + " Hz, "
                + frames + " frames" + (muted ? ", muted" : ""));
        onExternalAudioRequested();
    }

    /** Under lock: removes the call; the app hears it ended with the cause. */
    private void clearCall(final EngineCall call, final boolean disconnected, final int cause) {
        calls.remove(call.id);
        for (Bridge bridge : bridges.values()) {
            bridge.calls.remove(call.id);
        }
        finishRecording(call);
        log("call " + call.id + " cleared, cause " + cause);
        post("call " + call.id + " ended", new Runnable() {
            @Override
            public void run() {
                if (disconnected) {
                    onCallDisconnectedWithCause(call.id, cause);
                } else {
                    onCallRejectedWithCause(call.id, cause);
                }
            }
        });
    }

    /** Under lock: the far end took the transfer; then the call is cleared. */
    private void transferAway(final EngineCall call) {
        post("transfer of call " + call.id + " accepted", new Runnable() {
            @Override
            public void run() {
                onCallTransferAccepted(call.id);
            }
        });
        clearCall(call, true, CAUSE_NORMAL_CLEARING);
    }

    /** Under lock: completes a running recording's file with the recorded time of silence. */
    private void finishRecording(EngineCall call) {
        if (call.recordingStartedAt == 0) {
            return;
        }
        long elapsedMs = System.currentTimeMillis() - call.recordingStartedAt;
        call.recordingStartedAt = 0;
        try {
            writeWav(call.recordingPath, elapsedMs * RECORDING_SAMPLE_RATE / 1000 * 2);
            log("recording of call " + call.id + " stopped after " + elapsedMs + " ms");
        } catch (IOException e) {
            throw new ServiceException("stopRecording | " + e.getMessage());
        }
    }

    /** Writes a 16-bit mono PCM WAV file holding dataBytes of silence. */
    private static void writeWav(String path, long dataBytes) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(path, "rw")) {
            file.setLength(0);
            file.writeBytes("RIFF");
            file.writeInt(Integer.reverseBytes((int) (36 + dataBytes)));
            file.writeBytes("WAVEfmt ");
            file.writeInt(Integer.reverseBytes(16));
            file.writeShort(Short.reverseBytes((short) 1));
            file.writeShort(Short.reverseBytes((short) 1));
            file.writeInt(Integer.reverseBytes(RECORDING_SAMPLE_RATE));
            file.writeInt(Integer.reverseBytes(RECORDING_SAMPLE_RATE * 2));
            file.writeShort(Short.reverseBytes((short) 2));
            file.writeShort(Short.reverseBytes((short) 16));
            file.writeBytes("data");
            file.writeInt(Integer.reverseBytes((int) dataBytes));
            byte[] silence = new byte[8192];
            for (long left = dataBytes; left > 0; left -= silence.length) {
                file.write(silence, 0, (int) Math.min(left, silence.length));
            }
        }
    }

    /** Under lock: the binding's discovery; the NAT type reaches BindingRegistry. */
    private void discover(final Binding binding) {
        binding.natType = NatType.E_NETWORK_UNKNOWN;
        log("STUN binding " + binding.handle + " to " + binding.host + ":" + binding.port);
        post("STUN binding " + binding.handle, new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (bindings.get(binding.handle) != binding || !binding.registered) {
                        return;
                    }
                }
                BindingRegistry.getInstance().updateNatType(binding.handle, binding.natType);
            }
        });
    }

    private static boolean isTraversable(NatType type) {
        return type == NatType.E_NETWORK_FULLCONE_NAT || type == NatType.E_NETWORK_RESTRICTEDCONE_NAT
                || type == NatType.E_NETWORK_PORTRESTRICTED_NAT;
    }

    private static final class User {
        final int id;
        final Protocol protocol;
        final String username;
        final String password;
        final String domain;
        int accountId = -1;
        int state = USER_IDLE;
        int failureCause;
        boolean listenerAdded;
        boolean reportPending;
        boolean unregisterPending;
        int expiry = DEFAULT_EXPIRY_SECONDS;
        long registeredAt;
        final List<CodecType> codecs = new ArrayList<>();
        final Map<String, String> headers = new LinkedHashMap<>();
        /** Settings kept for the user as the app made them. */
        final Map<String, Object> settings = new HashMap<>();

        User(int id, Protocol protocol, String username, String password, String domain) {
            this.id = id;
            this.protocol = protocol;
            this.username = username;
            this.password = password;
            this.domain = domain;
        }

        String contact() {
            return (protocol == Protocol.PROTO_IAX ? "iax:" : "sip:") + username + "@" + domain;
        }
    }

    private static final class EngineCall {
        final int id;
        final int userId;
        final String peer;
        final boolean incoming;
        int state;
        boolean alerting;
        boolean remoteHeld;
        boolean videoDeclined;
        boolean secure;
        boolean mediaStarted;
        /** A transfer the far end asked for, until accepted or refused. */
        String transferName;
        String transferNumber;
        String recordingPath;
        RecordingMode recordingMode;
        long recordingStartedAt;

        EngineCall(int id, int userId, String peer, boolean incoming) {
            this.id = id;
            this.userId = userId;
            this.peer = peer;
            this.incoming = incoming;
        }
    }

    private static final class Bridge {
        final Set<Integer> calls = new LinkedHashSet<>();
        boolean mixing;
        boolean held;
    }

    private static final class Binding {
        final int handle;
        String host;
        int port;
        long timestamp;
        int eventId = -1;
        boolean registered;
        NatType natType = NatType.E_NETWORK_UNKNOWN;

        Binding(int handle) {
            this.handle = handle;
        }
    }

    private static final class Subscription {
        final int userId;
        final String contact;
        final int expires;

        Subscription(int userId, String contact, int expires) {
            this.userId = userId;
            this.contact = contact;
            this.expires = expires;
        }
    }

    private static final class WatcherRequest {
        final int userId;
        final String from;
        boolean accepted;
        ContactState state;
        String note;

        WatcherRequest(int userId, String from) {
            this.userId = userId;
            this.from = from;
        }
    }

    // ==================================== Callbacks ====================================
    // The engine reports through these (VoipContext implements them); the hooks below them give
    // the engine the app's configuration.

    public abstract void initCodecs();
    public abstract boolean isReliableProvisionalEnabled();
    public abstract void onRegistrationStateChanged(int userId, String contact, int expires, int reserved);
    public abstract void onUserRemoved(int userId);
    public abstract void onCallFailed(int userId, int retries, int causeCode);
    public abstract void onCallDetail(int userId, int callId, int causeCode);
    public abstract void onMessagesWaiting(int userId, int msgsWaitingNumber, int unspecified, int newMsgCount, int oldMsgCount, int oldMsgsWaitingNumber, String mwiBody);
    public abstract void onCallIncoming(int userId, int callId, String peer);
    public abstract void onCallAnswered(int userId, int callId, String peer, String peer_number, String peerUri, String someString2, int someInt);
    public abstract void onCallCodecChanged(int callId, CodecType audioCodecType, CodecParams params);
    public abstract void onCallAudioCodecSelected(int callId, CodecType audioCodecTyp);
    public abstract void onCallCodecUpdated(int callId, CodecType audioCodecType);
    public abstract void onCallHoldStarted(int callId);
    public abstract void onCallFailedWithCause(int callId, int causeCode);
    public abstract void onCallProceeding(int callId);
    public abstract void onCallRingingBack(int callId);
    public abstract void onCallRejectedWithCause(int callId, int causeCode);
    public abstract void onCallTransferred(int callId, String transferName, String transferNumber, String transferAddress);
    public abstract void onCallTransferAccepted(int callId);
    public abstract void onCallTerminatedWithCause(int callId, int causeCode);
    public abstract void onCallDtmfReceived(int callId, DtmfTone digit);
    public abstract void sendDtmf(int callId, int dtmfTone);
    public abstract void onAudioCodecChanged(int callId, CodecType audioCodecType);
    public abstract void onCallDisconnectedWithCause(int callId, int causeCode);
    public abstract void onUnknownCallReceived(int callId, String peer, String peer_number, String someString, String someString2);
    public abstract void onCallUrlReceived(int callId, String someString);
    public abstract void onCallTextReceived(int callId, String someString);
    public abstract void onCallRedirected(int callId, String someString, String someString2, String someString3);
    public abstract void onCallReplaced(int scenarioId, int oldCallId, int newCallId, String peer, String peerNumber, String address);
    public abstract void onExternalAudioRequested();
    public abstract void onExternalAudioSamples(short[] audio);
    public abstract void onCallPeerUpdated(int userId, String someString, int peerUpdateValue);
    public abstract void onCallIgnored(int callId);
    public abstract void sendDtmfToActiveCall(int dtmfTone);
    public abstract void onCallPrivacyChanged(int callId, LibResult status, int privacy);
    public abstract void onLicenseResult(DownloadResult resultCode, String resultMsg, String someString, String someString2, String someString3, String someString4, String someString5);
    public abstract void onContactUpdated(int someInt1, String someString, String someString2, String someString3);
    public abstract void onContactStateChanged(int userId, int contactId, ContactState contactState, String note);
    public abstract void onContactTerminated(int userId, int contactId, RejectionReason rejectionType, String reason);
    public abstract void onContactRetrying(int userId, int contactId);
    public abstract void onMessageReceived(int accountId, int messageType, String messageSender, String address, String messageContent, int msgLength, byte[] messageBody);
    public abstract void onMessageSent(int accountId, int messageType, int messageId, int messageLength, byte[] messageBody);
    public abstract void onMessageFailed(int accountId, int messageType, int messageId, int messageLength, byte[] messageBody, int causeCode);
    public abstract void onMessageDeliveryReport(int userId, int messageType, String contentType, String someString, boolean someBoolean, String accept, String contentId);
    public abstract void onCallNetworkQualityChanged(int callId, ChannelType callChannel, NetQuality networkQualityLevel);
    public abstract void onCallNetworkStatistics(int callId, ChannelType callChannel, long statistic1, long statistic2, long statistic3, long statistic4, long statistic5, long statistic6, long statistic7, long statistic8, long statistic9, long statistic10, int statistic11, int statistic12);
    public abstract void onCallHeaderFieldsReceived(int callId, Map<String, String[]> headerFields);
    public abstract void onUserHeaderFieldsReceived(int accountId, Map<String, String[]> headerFields);
    public abstract boolean isSipHeaderDumpEnabled();
    public abstract void onUserBindingRequested(int userId);
    public abstract void onUserHeaderAdding(int userId);
    public abstract void onVideoStarted(int callId, long threadId, int someInt);
    public abstract void onVideoStopped(int callId, long threadId);
    public abstract void onVideoFormatSelected(int callId, int dir, int width, int height, float fps);
    public abstract void onCallResumed(int callId);
    public abstract void onSecureCertError(int errorMask, String authName, String userAgent, String realm, String serverAddress, String transport, String callerId, byte[] nonce);
    public abstract void onVideoFrameReceived(int callId, long threadId, int width, int height, byte[] yData, byte[] uData, byte[] vData, int dataWidth, int uvWidth, int size);
    public abstract void onCallZrtpFailed(int callId, int cause);
    public abstract void onCallZrtpSuccess(int callId, String sessionId, boolean zrtpKnownPeer, boolean zrtpCacheMismatch, boolean zrtpPeerKnowsUs, ZrtpHash zrtpHash, String zrtpSas, ZrtpCipher clientCipher, ZrtpAuthTag zrtpAuth, ZrtpKeyAgreement zrtpKeyAgreement, ZrtpSasType zrtpSas2);
    public abstract void onCallSecurityLevelChanged(int callId, ChannelType callChannel, CallSecurityMode securityLevel);
    public abstract void onCallZrtpFailedWithCause(int callId, ChannelType callChannel, int cause);
    public abstract void onPublicationSucceeded(int userId);
    public abstract void onPublicationRetrying(int userId);
    public abstract void onPublicationFailed(int userId);
    public abstract void onSubscriptionRequested(int userId, int contactId, String fromPeerName, String fromPeerNumber, String fromDomain);
    public abstract void onSubscriptionTerminated(int userId, int contactId, String contactState);
    public abstract void onPresenceIgnored(int userId, int contactId);
    public abstract void onEventIgnored(int scenarioId, int messageType, String str, int contentLength);
    public abstract void onEventReceived(int contactId, PeerState peerState);
    public abstract void onTransferIgnored(int userId, int type, int contactId);
    public abstract void onCallStatusIgnored(LibResult libResult, int contactId, int type, int status);
    public abstract void onCallMediaIgnored(int contactId);
    public abstract void onCallHoldRequested(int callId, LibResult libResult);
    public abstract void onCallUnholdCompleted(int callId, LibResult libResult);
    public abstract void onCallHoldIgnored(int contactId, LibResult libResult);
    public abstract void onRemoteNetworkStatistics(int callId, int remoteStatistic1, long remoteStatistic2, int remoteStatistic3, int remoteStatistic4);
    public abstract void onContactPairIgnored(int userId, ContactState myState, int contactId, String myPeer, ContactState remoteState, int mediaType, String remotePeer, String remoteDomain);
    public abstract void onRegistrationIgnored(int registrationState, int contactId);
    public abstract boolean isPollServiceActive();
    public abstract void onAccountIgnored(int mediaType);
    public abstract void onAccountEventIgnored(int levelId);
    public abstract void onStreamIgnored(int channelId, int callId, int mediaType, String codecId, String peer, String number, FileDirection direction, String remoteIp, long udpPort, String someUnknownString, String someUnknownString2, String key, DigestAlgorithm clientEncryptionLevel, byte[] serverKey, int capacity, long offset, long selectedInputIndex);
    public abstract void onDataIgnored(int someUnknownInt, long channelId, long message, byte[] remoteIp, long header);
    public abstract void onDataReceivedIgnored(int someUnknownInt, long channelId, long message, byte[] remoteIp, long header);
    public abstract void onMediaIgnored(int channelId, int callId);
    public abstract void onTimerIgnored(int userId);
    public abstract void onSessionIgnored(int channelId, int callId, int mediaType, String codecId, String peer, String number, int udpPort);
    public abstract void onStatsIgnored(int callId, long channelId, long codecInternalId, int sampleRate, long upDays, long upHours);
    public abstract void onLevelIgnored(int levelId);
    public abstract void onPairIgnored(int contactId, int contactState);
    public abstract void onPairChanged(int userId, int peerState);
    public abstract void onNameIgnored(int registrationState, String regex);
    public abstract void onDetailIgnored(int channelId, int callId, int mediaType, String key, String peer, String number, String remoteIp, int sampleRate, String codecInternalId, String codecIdStatsString);
    public abstract void onCodecIgnored(int mediaType, int mediaDirection, int channelId, int callId, String channelIdByPeerId, int codecInternalId, String codecName);
    public abstract void onCodecDetailIgnored(int mediaType, int mediaDirection, int channelId, int callId, String channelIdByPeerId, int codecInternalId, String codecName, int codecIdByName);
    public abstract void onFlagIgnored(int isDependedOnAnotherStream, int channelId, int callId, String tableName, String channelIdByPeerId, String number, boolean status);
    public abstract void onStateIgnored(int contactState);
    public abstract void onStatusIgnored(int netStatus);
    public abstract void onTextIgnored(int logLevel, int logSourceType, int logSourceId, String formatedMsg);
    public abstract void onCountIgnored(int messagesCount, int fowardedMessagesCount, int messagesSize, int fowardedMessagesSize);
    public abstract void onInfoIgnored(int contactId, int mediaType, String mediaInfo, String value);
    public abstract void onProbeError(int probeId, ProbeType currentState, int causeCode);
    public abstract void onProbeState(int probeId, ProbeType currentState);
    public abstract void onProbeSuccess(int probeId, TransportType transportType);
    public abstract void onProbeFailed(int probeId, int causeCode);
    protected abstract int getSipPort();
    protected abstract int getIaxPort();
    protected abstract int getRtpPort();
    protected abstract int getTlsPort();
    protected abstract String getRtpSessionName();
    protected abstract String getRtpUsername();
    protected abstract int getAudioDriver();
    protected abstract int getResamplerMode();
    public abstract int getPreferredSampleRate();
    protected abstract String getPlatformName();
    protected abstract int getLocalPort();
    protected abstract int getNativeBufferSize();
    protected abstract NatTraversalBinding.Endpoint getStunServerConfig();
}
