/*
 * Implements Logger by forwarding debug output to Log.d and returning null from toJson.
 */
package valnorel;

import android.util.Log;

public class LogcatLogger implements Logger {
    @Override
    public void debug(String tag, String message) {
        Log.d(tag, message);
    }

    @Override
    public String toJson() {
        return null;
    }
}
