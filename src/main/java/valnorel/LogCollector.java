package valnorel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Gathers the app's Logcat output into the debug-log folder (FeatureFlags.getAppFilesPath() +
 * "log/"), next to the engine's log files, so that the diagnostics screen sends it with them.
 */
public final class LogCollector {

    private static final String TAG = "LogCollector";

    /**
     * The dump replaces the one of an earlier collection.
     */
    private static final String LOGCAT_FILE_NAME = "logcat.txt";

    private LogCollector() {
    }

    /**
     * Dumps the Logcat buffer that this process may read (its own lines) and returns when the file
     * is written. Nothing is written when the dump fails or is empty.
     */
    public static void collectLogs() {
        File logDir = new File(FeatureFlags.getAppFilesPath() + "log/");
        if (!logDir.isDirectory() && !logDir.mkdirs()) {
            Log2.logError(TAG, "Cannot create the log directory " + logDir.getPath());
            return;
        }

        byte[] dump;
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-v", "threadtime"});
            dump = readAll(process.getInputStream());
            process.waitFor();
        } catch (IOException e) {
            Log2.logError(TAG, "Cannot read Logcat: " + e.getMessage());
            return;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            Log2.logError(TAG, "Interrupted while reading Logcat");
            return;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }

        if (dump.length == 0) {
            Log2.log(TAG, "Logcat gave no lines to collect");
            return;
        }

        File target = new File(logDir, LOGCAT_FILE_NAME);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(target, false);
            out.write(dump);
        } catch (IOException e) {
            Log2.logError(TAG, "Cannot write " + target.getPath() + ": " + e.getMessage());
            target.delete();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        try {
            int count;
            while ((count = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, count);
            }
        } finally {
            in.close();
        }
        return buffer.toByteArray();
    }
}
