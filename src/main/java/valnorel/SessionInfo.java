/*
 * Mutable holder of session parameters (server address, realm, auth name, port, caller id, nonce,
 * transport and user agent), each with a plain getter and setter and no checks. The fields are
 * protected, so subclasses may read them without the accessors.
 */
package valnorel;

public class SessionInfo {
    
    protected String serverAddress;
    protected String realm;
    protected String authName;
    /**
     * Stays 0 until setPort is called; no range is enforced.
     */
    protected int port;
    protected String callerId;
    protected byte[] nonce;
    protected String transport;
    protected String userAgent;

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getAuthName() {
        return authName;
    }

    public void setAuthName(String authName) {
        this.authName = authName;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getRealm() {
        return realm;
    }

    public void setRealm(String realm) {
        this.realm = realm;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    public String getTransport() {
        return transport;
    }

    public void setTransport(String transport) {
        this.transport = transport;
    }

    public String getCallerId() {
        return callerId;
    }

    public void setCallerId(String callerId) {
        this.callerId = callerId;
    }

    public byte[] getNonce() {
        return nonce;
    }

    /**
     * The array is stored and returned as the same reference, so a change to it by either side
     * shows through both.
     */
    public void setNonce(byte[] nonce) {
        this.nonce = nonce;
    }
}
