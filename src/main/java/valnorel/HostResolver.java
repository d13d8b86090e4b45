/*
 * Resolves a host name on its own thread and reports the outcome to a DnsCallback on that same
 * thread. It calls onResolved when InetAddress lookup succeeds and onResolveFailed on
 * UnknownHostException. The resolved address is only logged and is not passed to the callback.
 */
package valnorel;

import com.valnorel.android.phone.ValnorelApp;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class HostResolver implements Runnable {

    private static final boolean DBG = ValnorelApp.getDebugLevel() >= 1;

    private final String hostName;
    private final DnsCallback callback;

    public HostResolver(String hostName, DnsCallback callback) {
        this.hostName = hostName;
        this.callback = callback;
        // The constructor starts the thread, so resolution begins as soon as the object exists and
        // no separate start call is needed.
        Thread thread = new Thread(this, "DnsResolver");
        thread.start();
    }

    @Override
    public void run() {
        try {
            InetAddress address = InetAddress.getByName(hostName);
            if (DBG) Log2.debug("DnsResolver", Log2.format("%s resolved to %s", hostName, address.getHostAddress()));
            callback.onResolved();
        } catch (UnknownHostException e) {
            callback.onResolveFailed();
        }
    }
}
