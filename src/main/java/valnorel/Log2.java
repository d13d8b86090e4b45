package valnorel;

import android.util.Log;

import com.valnorel.android.phone.ValnorelApp;

import java.util.Locale;

/**
 * Static logging facade used across the app. Every line goes to DebugLogger (Logcat, plus the
 * debug-log file while the user has it switched on) and, when the app logs to a file, to the
 * app's FileLogger, whose content travels with crash reports. Before the application object is
 * attached, lines go straight to Logcat.
 */
public final class Log2 {

    private Log2() {
    }

    public static void log(String tag, String msg) {
        write(Log.DEBUG, tag, msg);
    }

    public static void d(String tag, String msg) {
        write(Log.DEBUG, tag, msg);
    }

    public static void debug(String tag, String msg) {
        write(Log.DEBUG, tag, msg);
    }

    public static void s(String tag, String msg) {
        write(Log.DEBUG, tag, msg);
    }

    public static void print(String tag, String msg) {
        write(Log.DEBUG, tag, msg);
    }

    public static void error(String tag, String msg) {
        write(Log.ERROR, tag, msg);
    }

    public static void logError(String tag, String msg) {
        write(Log.ERROR, tag, msg);
    }

    /**
     * String.format with a fixed locale, so numbers in log lines do not change with the device's
     * language.
     */
    public static String format(String format, Object... args) {
        return String.format(Locale.US, format, args);
    }

    private static void write(int priority, String tag, String msg) {
        if (msg == null) {
            msg = "null";
        }
        ValnorelApp app = ValnorelApp.getInstance();
        if (app == null || app.getBaseContext() == null) {
            Log.println(priority, tag, msg);
            return;
        }

        if (priority == Log.ERROR) {
            // DebugLogger writes at debug level under its own tag, so errors are also shown at
            // error level under the caller's tag.
            Log.e(tag, msg);
        }
        DebugLogger.log(tag, msg);

        // LogcatLogger would only repeat the Logcat line DebugLogger has already written.
        Logger logger = app.logger;
        if (logger instanceof FileLogger) {
            logger.debug(tag, msg);
        }
    }
}
