/*
 * Runs one transport probe against a SIP server through VoipContext and forwards the results to a
 * ProbeListener. start registers this object as a probe session and keeps the returned id. The
 * package-private onProbe* callbacks drop any event carrying a different id, queue the rest as
 * ProbeEvent objects, and dispatch at most one per callback unless paused. resume drains the queue
 * in order. A success or failed event ends the session through removeProbeSession, and restart
 * ends the session, discards queued events and starts again. Instances come from the nested
 * Builder.
 */
package valnorel;

import com.valnorel.android.phone.ValnorelApp;

import java.util.LinkedList;
import java.util.Queue;

/**
 * A class for probing the type of transport between the phone and the
 * SIP server.
 */
public final class ProbeSipTransport {

    private static final boolean DBG = ValnorelApp.getDebugLevel() >= 1;

    // The probe session id.
    private int probeId;

    // The domain of the SIP server.
    private String domain;

    // The Proxy of the SIP server.
    private String proxy;

    // The username part of the SIP URL.
    private String username;

    /**
     * Kept separate from username; the Builder defaults it to an empty string.
     */
    private String authenticationUsername;

    // The password for authenticating with the server.
    private String password;

    /**
     * Holds events that arrived while paused. poll returns null once the queue is empty, which is
     * what ends both dispatch paths.
     */
    private final Queue<ProbeEvent> eventQueue = new LinkedList<ProbeEvent>();

    /**
     * When false, pause returns without effect, so each event is dispatched as it arrives.
     */
    private boolean pausable = true;

    /**
     * Read by dispatchNext; set by pause and cleared by resume and restart.
     */
    private boolean paused = false;

    private ProbeListener listener;

    /**
     * A private constructor used by the enclosing Builder.
     */
    private ProbeSipTransport(String domain, String proxy, String username, String authenticationUsername, String password,
            ProbeListener listener) {
        this.domain = domain;
        this.proxy = proxy;
        this.username = username;
        this.authenticationUsername = authenticationUsername;
        this.password = password;
        this.listener = listener;
    }

    //============================= Public API ========================================================================

    public synchronized void pause() {
        if (DBG) Log2.debug("ProbeSipTransport", "pause");

        if (!pausable) {
            if (DBG) Log2.debug("ProbeSipTransport", "pause is ignored");
            return;
        }

        paused = true;
    }

    public synchronized void resume() {
        if (DBG) Log2.debug("ProbeSipTransport", "resume");

        paused = false;

        ProbeEvent pe;

        // Runs every queued event in arrival order, whereas dispatchNext runs at most one event
        // per incoming callback.
        do {
            pe = eventQueue.poll();

            if (pe != null) {
                pe.execute();
            }
        } while (pe != null);
    }
    
    public synchronized void restart() throws ProbeException {
        if (DBG) Log2.debug("ProbeSipTransport", "restart");

        // Cleared before the new session starts, so its events are dispatched at once even if the
        // old session was paused.
        paused = false;
        finish();
        // Dropping the old session's queued events means none of them reaches the listener after a
        // restart.
        eventQueue.clear();
        start();
    }

    /**
     * Unlike restart, this method is not synchronized. The id returned here becomes the only one
     * that isStale accepts.
     */
    public void start() throws ProbeException {
        if (DBG) Log2.debug("ProbeSipTransport", "start");

        try {
            probeId = VoipContext.getInstance().addProbeSession(this);
        } catch (ServiceException e) {
            // The ServiceException is replaced by a ProbeException that does not keep the original
            // cause.
            throw new ProbeException();
        }
    }

    public void setPausable(boolean pausable) {
        this.pausable = pausable;
    }

    // ============================ Internal API ======================================================================

    synchronized void onProbeError(int probeId, ProbeType currentState, Q931Message q931Message) {

        if (DBG) Log2.debug("ProbeSipTransport", Log2.format(
                "onProbeError probeId=%d currentState=%s q931Message=%s",
                probeId, currentState, q931Message));

        if (isStale(probeId)) return;

        // Every accepted event is queued before any dispatch, so events reach the listener in
        // arrival order even across a pause.
        eventQueue.offer(new ProbeErrorEvent(currentState, q931Message));
        dispatchNext();
    }

    synchronized void onProbeState(int probeId, ProbeType newState) {

        if (DBG) Log2.debug("ProbeSipTransport", Log2.format(
                "onProbeState probeId=%d newState=%s",
                probeId, newState));

        if (isStale(probeId)) return;

        eventQueue.offer(new ProbeStateEvent(newState));
        dispatchNext();
    }

    synchronized void onProbeSuccess(int probeId, TransportType transportType) {

        if (DBG) Log2.debug("ProbeSipTransport", Log2.format(
                "onProbeSuccess probeId=%d transportType=%s",
                probeId, transportType));

        if (isStale(probeId)) return;

        eventQueue.offer(new ProbeSuccessEvent(transportType));
        dispatchNext();
    }

    synchronized void onProbeFailed(int probeId, Q931Message l931Message) {

        if (DBG) Log2.debug("ProbeSipTransport", Log2.format(
                "onProbeFailed probeId=%d q931Message=%s",
                probeId, l931Message));

        if (isStale(probeId)) return;

        eventQueue.offer(new ProbeFailedEvent(l931Message));
        dispatchNext();
    }

    String getDomain() {
        return domain;
    }

    String getProxy() {
        return proxy;
    }

    String getUsername() {
        return username;
    }

    String getAuthenticationUsername() {
        return authenticationUsername;
    }

    String getPassword() {
        return password;
    }

    //============================ Private API =========================================================================

    private void dispatchNext() {

        // Runs one event per call. If several events piled up while paused and resume was not
        // called, each later callback runs the oldest queued event rather than its own.
        if (!paused) {
            ProbeEvent pe = eventQueue.poll();

            if (pe != null) {
                pe.execute();
            }
        }
    }

    /**
     * Example: if start stored id 3, a callback carrying id 2 is treated as stale and ignored.
     */
    private boolean isStale(int probeId) {
        if (this.probeId != probeId) {
            return true;
        }

        return false;
    }

    /**
     * Uses the current probeId, so it removes the session registered by the most recent start.
     */
    private void finish() {
        VoipContext.getInstance().removeProbeSession(probeId);
    }

    //========================================== ProbeEvents ===========================================================

    interface ProbeEvent {
        public void execute();
    }

    /**
     * These are non-static inner classes so that execute can reach the enclosing listener and
     * finish.
     */
    class ProbeStateEvent implements ProbeEvent {

        private final ProbeType state;

        private ProbeStateEvent(ProbeType state) {
            this.state = state;
        }

        @Override
        public void execute() {
            if (listener != null) {
                listener.onProbeState(state);
            }
        }
    }

    class ProbeErrorEvent implements ProbeEvent {

        private final ProbeType state;

        private final Q931Message message;

        private ProbeErrorEvent(ProbeType state, Q931Message message) {
            this.state = state;
            this.message = message;
        }

        @Override
        public void execute() {
            if (listener != null) {
                listener.onProbeError(state, message);
            }
        }
    }

    class ProbeSuccessEvent implements ProbeEvent {

        private final TransportType transportType;

        private ProbeSuccessEvent(TransportType transportType) {
            this.transportType = transportType;
        }

        /**
         * The listener is called before finish, so the session is still registered while the
         * listener runs.
         */
        @Override
        public void execute() {
            if (listener != null) {
                listener.onProbeSuccess(transportType);
            }

            finish();
        }
    }

    class ProbeFailedEvent implements ProbeEvent {

        private final Q931Message message;

        private ProbeFailedEvent(Q931Message message) {
            this.message = message;
        }

        @Override
        public void execute() {
            if (listener != null) {
                listener.onProbeFailed(message);
            }

            finish();
        }
    }

    //======================================= Public Classes ===========================================================

    /**
     * A class implementing the Builder pattern.
     */
    public static class Builder {

        /**
         * Every string field starts as an empty string, so build never passes null unless a setter
         * was given null.
         */
        private String domain = "";

        private String proxy = "";

        private String username = "";

        private String authenticationUsername = "";

        private String password = "";

        /**
         * May remain null; each event's execute checks for null and then skips the listener call.
         */
        private ProbeListener listener;

        public Builder setDomain(String domain) {
            this.domain = domain;
            return this;
        }

        public Builder setProxy(String proxy) {
            this.proxy = proxy;
            return this;
        }

        public Builder setUsername(String username) {
            this.username = username;
            return this;
        }

        public Builder setAuthenticationUsername(String authenticationUsername) {
            this.authenticationUsername = authenticationUsername;
            return this;
        }

        public Builder setPassword(String password) {
            this.password = password;
            return this;
        }

        public Builder setListener(ProbeListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Only constructs the object; probing begins when the caller calls start on the result.
         */
        public ProbeSipTransport build() {
            return new ProbeSipTransport(domain, proxy, username, authenticationUsername, password, listener);
        }
    }

    /**
     * An interface for listening for events from a {@link ProbeSipTransport}.
     */
    public static interface ProbeListener {

        public void onProbeState(ProbeType newState);

        public void onProbeError(ProbeType currentState, Q931Message q931);

        public void onProbeSuccess(TransportType transportType);

        public void onProbeFailed(Q931Message q931);
    }

    /**
     * An exception that occurs during the probing process. 
     */
    public class ProbeException extends Exception {}
}
