/*
 * Manages one account's user in the native media engine. The constructor starts an InitThread,
 * which, while holding the shared lock, prepares the account and applies its SIP or IAX settings
 * through the engine, then sets initialized and posts a status event. register() starts a
 * RegisterThread that polls until the account is no longer pending, init has finished and
 * udpActive is clear. It then registers the user once and subscribes this object to the engine's
 * callbacks. The NAT traversal listener raises udpActive for UDP accounts and clears it on
 * activation, which pauses the register thread meanwhile. Callbacks are acted on only when they
 * carry this object's userId, and they update status, last error and account display.
 */
package valnorel;

import com.valnorel.android.phone.PollEventsService;
import com.valnorel.android.phone.ValnorelApp;

import java.util.Set;

public class RegisteredUser implements VoipContext.CallEventListener {

    /**
     * Read once, when the class loads.
     */
    private static final boolean DBG = ValnorelApp.getDebugLevel() >= 1;

    /**
     * Held for all of InitThread's configuration and for RegisterThread's registration step, so
     * registration never runs in the middle of init.
     */
    private final Object lock = new Object();
    private RegisterThread registerThread;
    private InitThread initThread;

    private String username,
            password,
            rateUrl,
            balanceUrl;

    private Q931Message lastError;
    /**
     * Set from outside; clearPendingNames needs it to be non-null.
     */
    private Set<String> pendingNames; 

    private DtmfSender dtmfSender;
    /**
     * Outband media mode applies until an account DTMF style is parsed.
     */
    private DtmfMode dtmfMode = DtmfMode.E_DTMF_MEDIA_OUTBAND;

    private NatTraversalBinding stunClient;

    private int errorCode = 0;
    /**
     * -1 means the engine has not yet given this account a user. The field is volatile because
     * InitThread writes it while other threads read it.
     */
    private volatile int userId = -1;
    private volatile boolean initialized = false;
    private volatile boolean udpActive = false;
    private boolean autoRegister;

    private AccountBase account;
    private NativeMediaApi engine;
    private RegistrationState status = RegistrationState.NOT_REGISTERED;

    public RegisteredUser(NativeMediaApi engine, AccountBase account) {
        this.account = account;
        this.engine = engine;
        startInitThread();
    }

    class RegisterThread extends Thread {

        private volatile boolean running = true;

        private RegisterThread() {
        }

        public void requestStop() { running = false; }
        public boolean isRunning() { return running; }

        /**
         * Any one of the three conditions keeps the thread sleeping: account still pending, init
         * not finished, or UDP activity flagged by the STUN listener.
         */
        private boolean shouldWait() {
            if (engine.isAccountPending(account.getAccountId())) {
                return true;
            } else if (!initialized) {
                return true;
            } else if (udpActive) {
                return true;
            }
            return false;
        }

        @Override
        public void run() {
            super.run();
            Log2.log("User", "RegisterThread userId=" + userId);
            // Sleeps 100 ms between checks. Elapsed time is measured after the checks, so each
            // threshold takes effect one iteration late.
            int delay = 100;
            boolean doubled = false;
            long time = 0;
            long starTime = System.currentTimeMillis();

            while (running) {
                if (!shouldWait()) {
                    synchronized (lock) {
                        try {
                            // With userId still -1 (init failed or the poll service was not
                            // ready), the loop still breaks below without registering.
                            if (userId != -1) {
                                boolean isRegistered = engine.isStarted();
                                if (isRegistered) {
                                    engine.registerUser(userId);
                                    ((VoipContext) engine).registerListener(userId, RegisteredUser.this);
                                }
                            }
                        } catch (NumberFormatException e) {
                            throw new RuntimeException(e.getMessage());
                        } catch (ServiceException ex) {
                            // Only a ServiceException whose message is exactly "registerUser |
                            // WAIT" is ignored. Any other one is rethrown and ends this thread;
                            // because this runs on its own thread, it never reaches the catch in
                            // register().
                            if (!ex.getMessage().equals("registerUser | WAIT")) { 
                                throw new RuntimeException(ex.getMessage());
                            }
                        }
                    }
                    // Exactly one registration attempt is made once the wait conditions clear,
                    // whatever its outcome.
                    break;
                }

                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e.getMessage());
                }

                // After five minutes poll half as often; give up after fifteen.
                if (time >= 5 * 60 * 1000 && !doubled) {
                    delay *= 2;
                    doubled = true;
                }
                if (doubled && time >= 15 * 60 * 1000) {
                    break;
                }

                time = System.currentTimeMillis() - starTime;
            }
            // Marks the thread as finished so that register() replaces it with a new one instead
            // of assuming it is still working.
            running = false;
        }

    }

    class InitThread extends Thread {

        private InitThread() {
        }

        @Override
        public void run() {
            super.run();
            // Reset first, so that a restarted init makes new register threads wait until
            // configuration completes again.
            initialized = false;
            Log2.log("User", "InitThread");
            try {
                synchronized (lock) {
                    engine.prepareAccount(account.getAccountId());
                    initUser();
                }
            } catch (ServiceException ex) {
                Log2.log("User", "InitThread - Exception " + ex.getMessage());
                AppUtils.logException("User", ex);
            }
        }

        private void initUser() {
            Log2.log("User", "initUser start");

            // If the poll service is absent or not ready, nothing is configured, userId keeps its
            // old value and initialized stays false.
            if (PollEventsService.isRunning() && PollEventsService.getInstance().isReady()) {
                if (account.getType().equals(Protocol.PROTO_SIP)) {
                    String proxy = account.getOutboundProxy();
                    // A null outbound proxy is passed to the engine as an empty string.
                    if (proxy == null) {
                        proxy = "";
                    }

                    try {
                        // For SIP the engine receives proxy and host, with the caller ID twice.
                        // The IAX branch instead passes host, context, caller ID and caller number
                        // in those positions. The result becomes userId.
                        userId = engine.a3(account.getType(),
                                account.getUsername(),
                                account.getPassword(),
                                proxy, account.getHost(),
                                account.getCallerId(),
                                account.getCallerId());
                    } catch (ConfigException e) {
                        // A new InitThread is started and this one returns. The new thread blocks
                        // on lock until this one leaves its synchronized block, and each repeated
                        // ConfigException starts yet another attempt.
                        handleInvalidUser();
                        return;
                    }

                    if (account.isUseSpecificCodecSetup()) {
                        updateCodecs(account);
                    }

                    String authUsername = account.getAuthenticationUser();
                    // An authentication user is applied only when it is non-null and non-empty.
                    if (authUsername != null && !authUsername.equals("")) {
                        engine.d1(userId, authUsername);
                    }

                    // Keep-alive value sent to the engine: 0 for the "no" setting, the parsed
                    // custom timeout for the custom setting, and -1 for anything else. A
                    // non-numeric custom timeout throws NumberFormatException, which the
                    // ServiceException catch in run() does not handle.
                    if (account.getKeepAliveType().equals(KeepAliveMode.NO.toString())) {
                        engine.q6(userId, 0);
                    } else if (account.getKeepAliveType().equals(KeepAliveMode.USE_CUSTOM.toString())) {
                        engine.q6(userId, Integer.valueOf(account.getKeepAliveTimeOut()));
                    } else {
                        engine.q6(userId, -1);
                    }

                    // Same parsing rule: the expiry text must be a plain integer.
                    engine.setRegistrationExpiry(userId, Integer.parseInt(account.getRegistrationExpiryTime()));
                    engine.a8(userId, TransportType.fromName(account.getTransportType()));
                    // Booleans are passed to the engine as 1 or 0.
                    engine.setRportForSignaling(userId, (account.isUseRportForSignaling() ? 1 : 0));
                    engine.setRportForMedia(userId, account.isUseRportForMedia() ? 1 : 0);
                    updateDtmfMode(account);

                    NatTraversalBinding.Endpoint endpoint;
                    // A custom STUN mode builds the endpoint from the account's server, cleaned
                    // port and refresh period. The default mode takes the engine's endpoint, and
                    // any other mode leaves STUN unset.
                    if (StunMode.fromName(account.getUseStun()).equals(StunMode.USE_CUSTOM)) {
                        endpoint = new NatTraversalBinding.Endpoint(account.getStunServer(), parsePort(account.getStunPort()), Long.valueOf(account.getStunRefreshPeriod()));
                    } else if (StunMode.fromName(account.getUseStun()).equals(StunMode.USE_DEFAULT)) {
                        endpoint = engine.getDefaultStunEndpoint();
                    } else {
                        endpoint = null;
                    }
                    if (endpoint != null) {
                        // Scales the stored period by 1000 before the binding is registered; a
                        // value of 60 becomes 60000.
                        endpoint.timestamp = endpoint.timestamp * 1000L;
                    }
                    configureStun(endpoint);

                    // Runs only when the account's isUseZtrp flag is set, and always in the same
                    // order: the reset calls first, then the ZRTP option lists.
                    if (account.isUseZtrp()) {
                        resetMediaFeatures(userId);
                        configureZrtp(userId);
                    }

                    if (engine.isUserFlagEnabled()) {
                        engine.l3(userId, true);
                    }

                    // The TLS check compares the account's transport string with the enum's
                    // toString, and the SRTP call inside is made only for TLS accounts.
                    if (account.transportType.equals(TransportType.E_TRANSPORT_TLS.toString())) {
                        engine.m8(userId, SecureUriMode.E_SCUSR_COMMON, "0", "0");
                        if (account.useStrp) {
                            engine.p7(userId, SrtpKeyExchange.E_SRTP_SDES);
                        }
                    }

                    // The precondition setting is applied only when the engine reports support.
                    // The network and media settings below are always applied.
                    if (engine.isPreconditionsSupported()) {
                        applyRtpSettings(account);
                    }
                    applyNetworkSettings(account);
                    applyMediaSettings(account);

                } else if (account.getType().equals(Protocol.PROTO_IAX)) {
                    try {
                        userId = engine.a3(account.getType(),
                                account.getUsername(),
                                account.getPassword(),
                                account.getHost(),
                                account.getContext(),
                                account.getCallerId(),
                                account.getCallerNumber());
                    } catch (ConfigException e) {
                        handleInvalidUser();
                        return;
                    }
                    if (account.isUseSpecificCodecSetup()) {
                        updateCodecs(account);
                    }
                    engine.setRegistrationExpiry(userId, Integer.valueOf(account.getRegistrationExpiryTime()));
                }
                // Runs for every account type once the poll service is ready, even one that is
                // neither SIP nor IAX and so leaves userId at -1.
                applyDtmfStyle(account);

                balanceUrl = account.getBalanceUrl();
                rateUrl = account.getRateUrl();
                username = account.getUsername();
                password = account.getPassword();
                // Set only after every setting is pushed and the credentials are copied, so a
                // waiting RegisterThread proceeds only with a fully configured user. notifyStatus
                // then announces the result.
                initialized = true;
                notifyStatus();
                Log2.log("User", "InitThread - finish userId=" + userId);
            } else {
                Log2.log("User", "PollEventsService is not running");
            }
        }

        private void configureStun(NatTraversalBinding.Endpoint endpoint) {
            // A null endpoint clears the STUN client, so isStunReady() returns false.
            if (endpoint == null) {
                stunClient = null;
            } else {
                BindingRegistry bindingRegistry = BindingRegistry.getInstance();
                stunClient = bindingRegistry.register(engine, endpoint);
                // Runs before the listener is attached. For UDP accounts it raises udpActive,
                // which holds the register thread until the listener's onActivated clears the
                // flag.
                checkUdpTransport();
                stunClient.addListener(userId, stunListener);
            }
        }
    }

    private void startInitThread() {
        initThread = new InitThread();
        initThread.start();
    }

    private void startRegisterThread() {
        registerThread = new RegisterThread();
        registerThread.start();
    }

    public void register() throws ServiceException {
        // The status is published before any thread starts. An existing thread that is still
        // running is left alone; a finished one is dropped and replaced.
        status = RegistrationState.REGISTERING;
        notifyStatus();

        try {
            if (registerThread == null) {
                startRegisterThread();
            } else {
                if (registerThread.isRunning() == false) {
                    stopRegisterThread();
                    startRegisterThread();
                }
            }
        } catch (RuntimeException e) {
            // This catch only covers failures while starting the thread. Errors thrown later
            // inside run() stay on that thread.
            throw new ServiceException(e.getMessage());
        }
    }

    public void stopRegisterThread() {
        if (null != registerThread) {
            // Only sets the stop flag. The thread notices it at its next loop check, after up to
            // one sleep interval, and a registration step already in progress completes.
            registerThread.requestStop();
            registerThread = null;
        }
    }

    public void notifyStatus() {
        if (PollEventsService.isRunning()) {
            // Posts event 101 with this object as its payload. When the poll service is not
            // running, it is started instead and this event is not sent.
            engine.getEventHandler().sendEvent(101, this);
        } else {
            AppUtils.startPollService();
        }
    }

    public void unregister() {
        // Acts only when the status is not NOT_REGISTERED and the poll service is absent or ready.
        // The status itself is left unchanged here.
        if (isRegistering()) {
            PollEventsService pollEventService = PollEventsService.getInstance();
            if (pollEventService == null || pollEventService.isReady()) {
                if (userId != -1) {
                    engine.unregisterUser(userId, account.getAccountId());
                }
                stopRegisterThread();
            }
        }
    }

    /**
     * Whether this user runs in the registry and has a call in progress (a busy user).
     */
    public boolean hasEntryIn(SessionRegistry core) {
        // Calls are matched by identity: the call's contact info must be this exact object.
        if (core.findAccountByUserId(userId) != null) {
            for (Call call : CallManager.getInstance().getAllCalls()) {
                if (call.getContactInfo() == this) {
                    return true;
                }
            }
        }
        return false;
    }

    public void clearInitThread() {
        if (initThread != null) {
            // Drops the reference only; a running InitThread carries on.
            initThread = null;
        }
    }

    public int getUserId() { return userId; }
    public String getUsername() { return username; }
    public int getAccountId() { return account.getAccountId(); }
    public String getAccountName() { return account.getName(); }
    public void setAccountName(String name) {
        account.setName(name);
    }

    public Q931Message getLastError() { return lastError; }

    public void setLastError(Q931Message lastError) {
        // lastError must be non-null, because its code is read before it is stored.
        this.errorCode = lastError.getCode();
        this.lastError = lastError;
    }

    public boolean hasLastError() { return lastError != null; }

    private boolean isRegistering() { return !status.equals(RegistrationState.NOT_REGISTERED); }
    public boolean isStunReady() { return stunClient != null && stunClient.isNatTraversable(); }

    public DtmfSender getDtmfSender() {
        // Created lazily with whatever DTMF mode is current at first use.
        if (dtmfSender == null) {
            createDtmfSender();
        }
        return dtmfSender;
    }

    private void createDtmfSender() {
        dtmfSender = DtmfSender.create(engine, dtmfMode);
    }

    private DtmfMode parseDtmfMode(String dtmfStyle) {
        // Both signalling variants map to the plain signalling mode. The symbolic distinction
        // survives only through the raw style string, which applyDtmfSignalling checks again.
        if (dtmfStyle.equals(DtmfMode.E_DTMF_SIGNALLING_OUTBAND.toString()) || dtmfStyle.equals(DtmfMode.E_DTMF_SIGNALLING_OUTBAND_SYMBOLIC.toString())) {
            return DtmfMode.E_DTMF_SIGNALLING_OUTBAND;
        }
        return DtmfMode.fromName(dtmfStyle);
    }

    public void applyDtmfStyle(AccountBase account) {
        String dtmfStyle = account.getDtmfStyle();
        if (dtmfStyle != null) {
            dtmfMode = parseDtmfMode(dtmfStyle);
        }
        // The sender is rebuilt on every call, keeping the previous mode when the style is null.
        createDtmfSender();
    }

    public String getBalanceUrl() { return balanceUrl; }
    public String getRateUrl() { return rateUrl; }
    public String getPassword() { return password; }

    public boolean isAutoRegister() {
        return autoRegister;
    }

    public void setAutoRegister(boolean autoRegister) {
        this.autoRegister = autoRegister;
    }

    public Set<String> getPendingNames() { return pendingNames; }

    public void setPendingNames(Set<String> pendingNames) {
        this.pendingNames = pendingNames;
    }

    public void clearPendingNames() {
        pendingNames.clear();
    }

    public void updateDtmfMode(AccountBase account) {
        final String dtmfStyle = account.getDtmfStyle();
        if (dtmfStyle != null) {
            dtmfMode = parseDtmfMode(account.getDtmfStyle());
        }
        // The mode is pushed to the engine even when it has not changed. The signalling detail and
        // the tel-event codec follow it.
        engine.a6(userId, dtmfMode);
        if (dtmfMode.equals(DtmfMode.E_DTMF_SIGNALLING_OUTBAND)) {
            applyDtmfSignalling(dtmfStyle);
        }
        enableTelEvent();
    }

    private void applyDtmfSignalling(String dtmfStyle) {
        if (dtmfStyle.equals(DtmfMode.E_DTMF_SIGNALLING_OUTBAND_SYMBOLIC.toString())) {
            engine.q9(userId, 1);
        } else {
            engine.q9(userId, 0);
        }
    }

    public void enableTelEvent() {
        // The tel-event codec is added only in outband media mode and only once a userId exists.
        if (userId != -1 && dtmfMode.equals(DtmfMode.E_DTMF_MEDIA_OUTBAND)) {
            engine.addCodec(userId, CodecType.CODEC_TEL_EVENT);
        }
    }

    public void refreshCodecs(AccountBase account) {
        updateCodecs(account);
    }

    /**
     * Synchronized on this object, not on lock. The engine's codec list is cleared and then
     * rebuilt in list order from the codecs that are both active and enabled. With no userId
     * nothing happens.
     */
    private synchronized void updateCodecs(AccountBase account) {
        if (userId != -1) {

            engine.clearCodecs(userId);
            int size = account.codecList.size();

            for (int i = 0; i < size; i++) {
                Codec codec = account.codecList.get(i);
                if (codec.active && codec.enabled) {
                    String strType = codec.encoding;
                    engine.addCodec(userId, CodecType.fromName(strType));
                }
            }
        }
    }

    @Override
    public String toString() {
        return "########### Dump User ############\n   - status = " + status + "\n   - id = " + userId + "\n   - dtmf band = " + dtmfMode + "\n   - dtmf sender = " + dtmfSender + "\n########## End Dump User ##########";
    }

    /**
     * A single listener instance, attached to the STUN client under this object's userId.
     */
    private TransportCallback stunListener = new TransportCallback();

    class TransportCallback implements NatTraversalBinding.Listener {

        private TransportCallback() {
        }

        @Override
        public void onActivated() {
            // Clearing the flag lets a waiting RegisterThread go ahead.
            udpActive = false;
        }

        @Override
        public void onDeactivated() {
            checkUdpTransport();
        }

    }

    private void checkUdpTransport() {
        if (TransportType.fromName(account.getTransportType()).equals(TransportType.E_TRANSPORT_UDP)) {
            udpActive = true;
        }
    }

    private int parsePort(String port) {
        // Keeps only digits and dots, so " 3478 " becomes 3478. A leftover dot such as "3478.0"
        // makes Integer.valueOf throw. A port of 0 falls back to the engine's default STUN port.
        String cleanPort = port.trim().replaceAll("[^0-9.]", "");
        int intPort = Integer.valueOf(cleanPort);
        return intPort == 0 ? engine.getDefaultStunEndpoint().port : intPort;
    }

    private void resetMediaFeatures(int userId) {
        engine.n8(userId);
        engine.n0(userId);
        engine.o2(userId);
        engine.o4(userId);
        engine.o6(userId);
    }

    private void configureZrtp(int userId) {
        engine.n7(userId, ZrtpHash.E_ZRTP_HASH_S384);
        engine.n7(userId, ZrtpHash.E_ZRTP_HASH_S256);
        engine.n9(userId, ZrtpCipher.E_ZRTP_CIPHER_AES1);
        engine.o1(userId, ZrtpAuthTag.E_ZRTP_AUTH_HS80);
        engine.o1(userId, ZrtpAuthTag.E_ZRTP_AUTH_HS32);
        engine.o3(userId, ZrtpKeyAgreement.E_ZRTP_KEY_EC38);
        engine.o3(userId, ZrtpKeyAgreement.E_ZRTP_KEY_DH3K);
        engine.o3(userId, ZrtpKeyAgreement.E_ZRTP_KEY_EC25);
        engine.o3(userId, ZrtpKeyAgreement.E_ZRTP_KEY_DH2K);
        engine.o5(userId, ZrtpSasType.E_ZRTP_SAS_B32);
        engine.o5(userId, ZrtpSasType.E_ZRTP_SAS_B256);
        engine.o7(userId, true);
        engine.o8(userId, -1);
    }

    public void applyRtpSettings(AccountBase account) {
        engine.u7(userId, account.isUsePreconditions());
    }

    public void applyNetworkSettings(AccountBase account) {
        engine.u9(userId, account.isEnableUserRegEvent());
    }

    public void applyMediaSettings(AccountBase account) {
        engine.v1(userId, account.isEnableVideoFmtp());
    }

    @Override
    public void onCallStarted(int userId) {
        if (DBG) {
            Log2.log("User", "onUserRegistered userId=" + userId + " userId=" + this.userId);
        }
        // Events carrying another userId are ignored. If the registry knows this userId, the
        // registered info it holds, which may be a different object from this one, is set to
        // READY, has its last error cleared and is announced. Otherwise the engine user is
        // released and any failure is ignored. handleFirstRun runs in both cases.
        if (this.userId == userId) {
            final SessionRegistry core = ValnorelApp.getInstance().core;
            if (core.hasUserId(userId)) { 
                final RegisteredUser info = core.findInfoByUserId(userId);
                UserAccount account = (UserAccount) core.findAccountByUserId(userId);
                account.update(((VoipContext) engine).getTransport());
                UserAccount.show((AccountConfig) info.getAccount(), ((VoipContext) engine).getTransport());
                info.setStatus(RegistrationState.READY);
                info.resetRegistration();
                info.notifyStatus();
                UiUtils.onAccountChanged(userId);
            } else {
                try {
                    engine.releaseUser(userId);
                } catch (ServiceException e) {
                }
            }
            UiUtils.handleFirstRun();
        }
    }

    @Override
    public void onCallEnded(int userId) {
        if (DBG) {
            Log2.log("User", "onUserUnregistered userId=" + userId + " userId=" + this.userId);
        }
        if (this.userId == userId) {
            UserAccount.refreshAll();
        }
    }

    @Override
    public void onError(int userId, Q931Message q931Message) {
        if (DBG) {
            Log2.log("User", "onUserRegistrationFailure userId=" + userId + " q931Message=" + q931Message + " userId=" + this.userId);
        }
        if (this.userId == userId) {
            // The status becomes FAILED before the error is recorded and announced. q931Message
            // must be non-null because setLastError reads its code.
            if (getStatus() != RegistrationState.FAILED) {
                if (DBG) {
                    Log2.log("User", "Set status to " + RegistrationState.FAILED);
                }
                setStatus(RegistrationState.FAILED);
            }
            UserAccount.refreshAll();
            setLastError(q931Message);
            notifyStatus();
        }
    }

    @Override
    public void onCallCause(int userId, int retryAfter) {
        if (DBG) {
            Log2.log("User", "onUserRegistrationRetrying userId=" + userId + " retrySeconds" + retryAfter + " userId=" + this.userId);
        }
        if (this.userId == userId) {
            final UserAccount registerInfo = (UserAccount) ValnorelApp.getInstance().core.findAccountByUserId(userId);
            if (registerInfo != null) {
                registerInfo.update(((VoipContext) engine).getTransport());
            }
            // Two seconds are added to the retry delay, and the retry notice shows only when the
            // total exceeds 30. For example, 29 gives 31 and the notice shows, while 28 gives 30
            // and the notice is hidden.
            if (retryAfter + 2 > 30) {
                UserAccount.showRetrying(retryAfter + 2, ((VoipContext) engine).getTransport());
            } else {
                UserAccount.hideRetrying();
            }
        }
    }

    private void handleInvalidUser() {
        if (DBG) {
            Log2.log("User", "handleUserInvalidHandler");
        }
        if (initThread != null) {
            initThread = null;
        }
        // Called from inside the failing InitThread; the replacement starts immediately but waits
        // for lock.
        startInitThread();
    }

    public void resetRegistration() {
        // The error code and last error are always cleared together.
        errorCode = 0;
        lastError = null;
    }

    public AccountBase getAccount() { return account; }
    public RegistrationState getStatus() { return status; }
    public void setStatus(RegistrationState status) { this.status = status; }

}
