/*
 * Checks whether a typed host, or a host and port, can be reached, and reports a yes or no to a
 * ValidationListener. The constructor starts the work at once. With a port, it opens a TCP socket
 * on a new thread; without one, it hands the name to HostResolver and waits for onResolved or
 * onResolveFailed. Every outcome goes through notifyResult, which drops it once stop has been
 * called.
 */
package valnorel;

import com.valnorel.android.phone.ValnorelApp;

import java.io.IOException;
import java.net.Socket;

class HostnameValidator implements Runnable, DnsCallback {

    public interface ValidationListener {
        void onValidationResult(boolean isValid);
    }

    private static final boolean DBG = ValnorelApp.getDebugLevel() >= 1;

    private static final String TAG = "HostnameValidator";

    private final ValidationListener listener;
    private final DomainPort domainPort;

    /**
     * Volatile since stop is called from the main thread while results may be reported from the
     * worker thread.
     */
    private volatile boolean stopped = false;

    HostnameValidator(String domainPort, ValidationListener listener) {
        this.listener = listener;
        this.domainPort = new DomainPort(domainPort);

        if (this.domainPort.hasPort()) {
            if (DBG) {
                Log2.debug(TAG, "Start socket connection");
            }
            new Thread(this, "HostnameValidator").start();
        } else {
            if (DBG) {
                Log2.debug(TAG, "Start dns resolve for " + domainPort);
            }
            new HostResolver(domainPort, this);
        }
    }

    @Override
    public void run() {
        Socket socket = null;
        try {
            if (DBG) {
                Log2.debug(TAG, "Try socket connection to dstName="
                        + domainPort.getDomain() + " dstPort=" + Integer.valueOf(domainPort.getPort()));
            }
            // Success means a connection could be opened. An unknown host, a refused or failed
            // connection, or any other exception reaches the catch and reports false.
            socket = new Socket(domainPort.getDomain(), Integer.valueOf(domainPort.getPort()));

            if (socket.isConnected()) {
                if (DBG) {
                    Log2.debug(TAG, "Socket connected");
                }
                notifyResult(true);
            } else {
                if (DBG) {
                    Log2.debug(TAG, "Socket not connected");
                }
                notifyResult(false);
            }
        } catch (Exception e) {
            if (DBG) {
                Log2.debug(TAG, "Socket not connected. Exception occurred.");
            }
            notifyResult(false);
        } finally {
            if (socket != null) {
                try {
                    // The socket serves only as a probe and is closed straight away, whether or
                    // not the connection succeeded.
                    socket.close();
                } catch (IOException e) {
                    // Do nothing
                }
            }
        }
    }

    @Override
    public void onResolved() {
        if (DBG) {
            Log2.debug(TAG, "Resolved: domainPort=" + domainPort);
        }

        notifyResult(true);
    }

    @Override
    public void onResolveFailed() {
        if (DBG) {
            Log2.debug(TAG, "Invalid: domainPort=" + domainPort);
        }

        notifyResult(false);
    }

    public void stop() {
        // Only silences the result; a connection attempt or lookup already under way still runs to
        // its end.
        stopped = true;
    }

    private void notifyResult(boolean isValid) {
        if (stopped) {
            if (DBG) {
                Log2.debug(TAG, "HostnameValidator is stopped. Ignore the result.");
            }
            return;
        }
        // Runs on whichever thread produced the result, which for the socket path is the worker
        // thread.
        listener.onValidationResult(isValid);
    }
}
