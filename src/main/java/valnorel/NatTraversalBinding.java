/*
 * Ties one host and port endpoint to a native NAT traversal handle and tracks whether that handle
 * is registered and active. The constructor sets up the native handle and registers it, and
 * listeners added later hear about activation changes. A NAT type update records whether the NAT
 * can be traversed. A blocked NAT deactivates the handle, so the next register call registers it
 * again.
 */
package valnorel;

import java.util.HashSet;
import java.util.Set;

public class NatTraversalBinding {

    private NativeMediaApi nativeApi;
    private final Set<Listener> listeners = new HashSet<Listener>();
    private boolean natTraversable = false;
    private boolean active = false;
    private volatile boolean registered = false;
    private Endpoint endpoint;
    private int handle;

    NatTraversalBinding(NativeMediaApi nativeApi, Endpoint endpoint) {
        this.endpoint = endpoint;
        this.nativeApi = nativeApi;
        this.nativeApi.initialize();
        this.handle = this.nativeApi.createHandle();

        this.nativeApi.setHost(handle, this.endpoint.host);
        this.nativeApi.setPort(handle, this.endpoint.port);
        this.nativeApi.setTimestamp(handle, this.endpoint.timestamp);

        register();
    }

    public synchronized boolean isActive() {
        return active;
    }

    public synchronized void setActive(boolean active) {
        this.active = active;

        if (this.active)
            notifyActive();
        else
            notifyInactive();
    }

    public Endpoint getEndpoint() {
        return endpoint;
    }

    // A binding is equal to an endpoint with the same host and port.
    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;

        if (obj == this)
            return true;

        // Only endpoints are compared, by host and port, and the timestamp is ignored; another
        // binding matches only when it is this same object.
        if (obj instanceof Endpoint) {
            Endpoint other = (Endpoint) obj;

            return endpoint.host.equals(other.host) && endpoint.port == other.port;
        }

        return false;
    }

    /**
     * Registering sets the binding inactive, which notifies existing listeners through
     * onDeactivated.
     */
    void register() {
        if (!registered) {
            nativeApi.register(handle);
            registered = true;
            setActive(false);
        }
    }

    void addListener(int id, Listener callback) {
        nativeApi.setEventId(handle, id);

        // An already active binding calls the new listener at once; otherwise registering again
        // does nothing unless a blocked NAT cleared the registered flag.
        if (isActive())
            callback.onActivated();
        else
            register();

        // Added last, so this callback misses the onDeactivated that register above may fire.
        listeners.add(callback);
    }

    void setEndpoint(Endpoint endpoint) {
        this.endpoint = endpoint;
        // Only the timestamp goes to native code, since the registry calls this only for an
        // endpoint with the same host and port.
        nativeApi.setTimestamp(handle, this.endpoint.timestamp);
    }

    int getHandle() {
        return handle;
    }

    boolean isNatTraversable() {
        return natTraversable;
    }

    void updateNatType(NatType natType) {
        natTraversable = canTraverse(natType);
        handleBlockedNat(natType);
    }

    private void notifyActive() {
        for (Listener callback : listeners)
            callback.onActivated();
    }

    private void notifyInactive() {
        for (Listener callback : listeners)
            callback.onDeactivated();
    }

    private boolean canTraverse(NatType natType) {
        return natType.equals(NatType.E_NETWORK_FULLCONE_NAT) ||
            natType.equals(NatType.E_NETWORK_PORTRESTRICTED_NAT) ||
            natType.equals(NatType.E_NETWORK_RESTRICTEDCONE_NAT);
    }

    private void handleBlockedNat(NatType natType) {
        if (natType.equals(NatType.E_NETWORK_BLOCKED)) {
            registered = false;
            nativeApi.deactivate(handle);
        }
    }


    public static class Endpoint {
        public String host;
        public int port;
        long timestamp;

        public Endpoint(String host, int port, long timestamp) {
            this.host = host;
            this.port = port;
            this.timestamp = timestamp;
        }
    }

    interface Listener {
        void onActivated();
        void onDeactivated();
    }
}
