package valnorel;

import android.util.Log;

/**
 * This class is a wrapper over Android's Logcat, which also has the ability to write log messages
 * to a file as well. Which file, where and with what name is declared in the LogFileWriter class.
 */
public final class DebugLogger {

    /**
     * @param tag the tag of the log message
     * @param msg the log message
     */
    public static void log(String tag, String msg) {

        String message = formatMessage(tag, msg);
        // Every line goes to Logcat under one fixed tag. The caller's tag and thread id move into
        // the text, e.g. "[Net] (tid=12) msg".
        Log.d("Valnorel", message);
        LogFileWriter.write(message);
    }

    private static String formatMessage(String tag, String msg) {

        return "[" + tag + "] (tid=" + Thread.currentThread().getId() + ") " + msg;
    }
}
