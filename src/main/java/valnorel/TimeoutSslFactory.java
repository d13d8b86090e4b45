/*
 * Builds TLS sockets whose blocking reads give up after a fixed time, and whose server check can
 * fall back to a stored per-host decision. getSocketFactory makes a fresh TLS context around
 * AcceptedCertTrustManager, which wraps the platform's default X509 trust manager. It then wraps
 * the context's factory in TimeoutSocketFactory, so every socket it returns already has its
 * timeout. During a handshake the platform judges the server chain first. Only when the platform
 * throws does the manager find the peer host and ask isAcceptedByUser, which scans the rows from
 * AccountDatabase. Client checks and the host-less server check never consult the stored
 * decisions.
 */
package valnorel;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * SSL sockets for the retry queue of RequestManager. Each socket times out after the given time,
 * so a stalled handshake fails instead of hanging, and a server certificate that the platform
 * refuses is trusted when the user last accepted it for that domain (HttpsCertAcceptDialog, kept
 * in ssl_cert_data_table).
 */
public class TimeoutSslFactory {
    /**
     * Passed to Socket.setSoTimeout on every socket. A value of 0 makes reads wait forever, and a
     * negative value makes each createSocket call throw IllegalArgumentException.
     */
    private final int timeoutMs;

    public TimeoutSslFactory(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    /**
     * Each call builds a new context and trust manager, so separate factories share nothing but
     * the database that isAcceptedByUser reads.
     */
    public SSLSocketFactory getSocketFactory() throws GeneralSecurityException {
        SSLContext context = SSLContext.getInstance("TLS");
        // No key managers are given, so no client certificate is offered, and the null random
        // source lets the context use its default one.
        context.init(null, new TrustManager[] { new AcceptedCertTrustManager(platformTrustManager()) }, null);
        return new TimeoutSocketFactory(context.getSocketFactory(), timeoutMs);
    }

    private static X509TrustManager platformTrustManager() throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the platform's default trust store.
        factory.init((KeyStore) null);
        // The first X509 manager found is used. If there is none, the exception below reaches the
        // caller of getSocketFactory.
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                return (X509TrustManager) manager;
            }
        }
        throw new GeneralSecurityException("No X509TrustManager");
    }

    /**
     * True when the newest decision stored for host is "accepted".
     */
    static boolean isAcceptedByUser(String host) {
        if (host == null) {
            return false;
        }
        String lowerHost = host.toLowerCase(Locale.ROOT);
        boolean accepted = false;
        // The whole table is read on every call. An empty list leaves the answer false.
        List<SslCertData> decisions = AccountDatabase.getInstance().getAllSslCertData();
        for (SslCertData decision : decisions) {
            String domain = decision.getDomainName();
            // Rows without a domain can never match, so they are skipped.
            if (domain == null || domain.length() == 0) {
                continue;
            }
            domain = domain.toLowerCase(Locale.ROOT);
            if (lowerHost.equals(domain)) {
                // Rows come in insertion order, so the last match is the newest decision.
                accepted = decision.isAccepted();
            }
        }
        // Example: rows for a host stored in the order accepted then refused give false, refused
        // then accepted give true, and no matching row gives false.
        return accepted;
    }

    /**
     * The platform's checks first; a refused server chain passes only for a domain the user
     * accepted.
     */
    private static class AcceptedCertTrustManager extends X509ExtendedTrustManager {
        private final X509TrustManager platform;

        AcceptedCertTrustManager(X509TrustManager platform) {
            this.platform = platform;
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket)
                throws CertificateException {
            // The socket-aware overload lets the platform use the connection's parameters during
            // its check. The plain overload is the fallback for a manager that is not extended.
            try {
                if (platform instanceof X509ExtendedTrustManager) {
                    ((X509ExtendedTrustManager) platform).checkServerTrusted(chain, authType, socket);
                } else {
                    platform.checkServerTrusted(chain, authType);
                }
            } catch (CertificateException e) {
                // peerHost gives null when no handshake session is available, and a null host is
                // never accepted, so the platform's exception is rethrown.
                if (!isAcceptedByUser(peerHost(socket))) {
                    throw e;
                }
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
                throws CertificateException {
            try {
                if (platform instanceof X509ExtendedTrustManager) {
                    ((X509ExtendedTrustManager) platform).checkServerTrusted(chain, authType, engine);
                } else {
                    platform.checkServerTrusted(chain, authType);
                }
            } catch (CertificateException e) {
                // Without an engine there is no host to look up, so the platform's refusal stands.
                if (engine == null || !isAcceptedByUser(engine.getPeerHost())) {
                    throw e;
                }
            }
        }

        /**
         * Without a socket the host is unknown, so only the platform decides.
         */
        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            platform.checkServerTrusted(chain, authType);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket)
                throws CertificateException {
            // Client chains get no stored-decision fallback; the platform alone decides.
            platform.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
                throws CertificateException {
            platform.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            platform.checkClientTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return platform.getAcceptedIssuers();
        }

        /**
         * Reads the host from the session being negotiated, because the socket's finished session
         * does not exist yet while the certificate is being checked.
         */
        private static String peerHost(Socket socket) {
            if (socket instanceof SSLSocket) {
                SSLSession session = ((SSLSocket) socket).getHandshakeSession();
                if (session != null && session.getPeerHost() != null) {
                    return session.getPeerHost();
                }
            }
            return null;
        }
    }

    /**
     * Hands out the context's sockets with the read timeout set before the handshake starts.
     */
    private static class TimeoutSocketFactory extends SSLSocketFactory {
        private final SSLSocketFactory delegate;
        private final int timeoutMs;

        TimeoutSocketFactory(SSLSocketFactory delegate, int timeoutMs) {
            this.delegate = delegate;
            this.timeoutMs = timeoutMs;
        }

        /**
         * The timeout is set before the socket is returned. The TLS handshake starts on first I/O
         * or startHandshake, so its reads are already bounded, and a stall surfaces as
         * SocketTimeoutException.
         */
        private Socket withTimeout(Socket socket) throws IOException {
            socket.setSoTimeout(timeoutMs);
            return socket;
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return delegate.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return delegate.getSupportedCipherSuites();
        }

        @Override
        public Socket createSocket() throws IOException {
            return withTimeout(delegate.createSocket());
        }

        /**
         * Layers TLS over an already connected socket. The timeout goes on the returned layered
         * socket.
         */
        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            return withTimeout(delegate.createSocket(socket, host, port, autoClose));
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return withTimeout(delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return withTimeout(delegate.createSocket(host, port, localHost, localPort));
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return withTimeout(delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
                throws IOException {
            return withTimeout(delegate.createSocket(address, port, localAddress, localPort));
        }
    }
}
