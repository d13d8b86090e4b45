/*
 * Checks whether a destination is reachable by running the system ping binary on a thread the
 * constructor starts, and reports the result to a DnsCallback through onResolved or
 * onResolveFailed. The debug flags are fixed from the app's debug level when the class loads. Only
 * the first output line is judged, and any failure to start the process, read from it or get a
 * line counts as unresolved.
 */
package valnorel;

import com.valnorel.android.phone.ValnorelApp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

class AsyncPing implements Runnable {
    private static final boolean DBG;
    private static final boolean VERBOSE;
    private final DnsCallback callback;
    private final String destination;

    static {
        DBG = ValnorelApp.getDebugLevel() >= 1;
        VERBOSE = ValnorelApp.getDebugLevel() >= 2;
    }

    AsyncPing(DnsCallback dnsCallback, String destination) {
        this.callback = dnsCallback;
        this.destination = destination;
        if (VERBOSE) {
            Log2.d("AsyncPing", "Created");
        }
        // Starting the thread here means the callback runs on this new thread, not on the
        // caller's.
        new Thread(this, "AsyncPing").start();
    }

    @Override
    public void run() {
        ping();
    }

    /**
     * Runs the system ping once and judges reachability from its first output line.
     */
    private void ping() {
        try {
            if (DBG) {
                Log2.d("AsyncPing", "Ping destination=" + this.destination);
            }
            // Merging stderr lets an error message become the first line read, which then fails
            // the check.
            Process process = new ProcessBuilder().command("/system/bin/ping", this.destination).redirectErrorStream(true)
                    .start();
            try {
                InputStream inputStream = process.getInputStream();
                String line = new BufferedReader(new InputStreamReader(inputStream)).readLine();
                if (line != null) {
                    checkPingOutput(line);
                } else {
                    this.callback.onResolveFailed();
                }
            } catch (Exception e) {
                if (DBG) {
                    Log2.d("AsyncPing", "Exception occurred= " + e.getMessage());
                }
                this.callback.onResolveFailed();
            } finally {
                try {
                    // Destroying the process stops ping once its first line has been read.
                    process.destroy();
                } catch (Exception e) {
                }
            }
        } catch (IOException e) {
            this.callback.onResolveFailed();
        }
        if (VERBOSE) {
            Log2.d("AsyncPing", "Finished");
        }
    }

    private void checkPingOutput(String line) {
        // Only a first line containing this phrase counts as resolved; any other first line fails.
        if (line.contains("bytes of data")) {
            if (VERBOSE) {
                Log2.d("AsyncPing", "Ping resolved");
            }
            this.callback.onResolved();
            return;
        }
        if (VERBOSE) {
            Log2.d("AsyncPing", "Ping invalid");
        }
        this.callback.onResolveFailed();
    }
}
