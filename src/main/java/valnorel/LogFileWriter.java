/*
 * Appends formatted log messages to a text file in the log folder under the storage path, but only
 * while the debug-log preference (default false) is on. Each entry is stamped through LogEntry and
 * written while holding a shared lock.
 */
package valnorel;

import android.content.Context;
import android.preference.PreferenceManager;

import com.voxsun.www.R;
import com.valnorel.android.phone.ValnorelApp;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * This class writes log messages from the DebugLogger class to a file, if it is
 * instructed to do so.
 */
public final class LogFileWriter {

    /**
     * A single process-wide lock, so concurrent writers append whole entries one at a time.
     */
    private static final Object lock = new Object();

    private LogFileWriter() {
    }

    public static void write(String msg) {

        final Context context = ValnorelApp.getContext();

        if (isDebugLogEnabled(context)) {
            synchronized (lock) {
                appendEntry(new LogEntry(msg));
            }
        }
    }

    public static String getLogFilePath() {
        return FeatureFlags.getStoragePath()
                + "log/logcat_debug.txt";
    }

    public static boolean ensureLogDir() {
        File file = new File(FeatureFlags.getStoragePath()
                + "log/");

        // mkdir creates only the last folder, so the storage path itself must already exist.
        return file.exists() || file.mkdir();
    }

    private static void appendEntry(LogEntry logEntry) {
        if (ensureLogDir()) {
            try {
                // The file is opened in append mode for each entry and closed in finally. Any
                // IOException drops that entry.
                FileWriter fileWriter = new FileWriter(getLogFilePath(), true);
                try {
                    fileWriter.append(logEntry.toString());
                } finally {
                    fileWriter.close();
                }
            }
            catch (IOException ex) {
                // Failing to write the log file is ignored.
            }
        }
    }

    private static boolean isDebugLogEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                context.getString(R.string.pref_key_enable_debug_log), false);
    }
}
