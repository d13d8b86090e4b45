/*
 * Tests the app's logging helpers. Log2 has to write stamped lines to the debug-log file while the
 * debug-log preference is on, and leave the file alone once it is off. LogFileManager has to
 * export the previous log followed by the current one. logFile reads the whole file as UTF-8, or
 * gives an empty string when no file exists.
 */
package valnorel;

import com.valnorel.android.phone.ValnorelApp;
import com.voxsun.www.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The app's log: every line goes to Logcat, and while the user has the debug log on it is also
 * written, stamped, to the debug-log file that the diagnostics send.
 */
@RunWith(RobolectricTestRunner.class)
public class LoggingTest {

    private static String logFile() throws Exception {
        File file = new File(LogFileWriter.getLogFilePath());
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    @Test
    public void linesReachTheDebugLogFileOnlyWhileItIsOn() throws Exception {
        ValnorelApp app = ValnorelApp.getInstance();
        String key = app.getString(R.string.pref_key_enable_debug_log);

        app.getPrefs().edit().putBoolean(key, true).commit();
        Log2.log("CoreTag", "engine started");
        Log2.error("CoreTag", "engine failed");
        String log = logFile();
        // (?s) lets .* span newlines. The line needs a dotted date of two, two and four digits, a
        // time with milliseconds, the pid in brackets, the tag in brackets, the thread id, then
        // the message.
        assertTrue(log, log.matches("(?s).*\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d\\.\\d{3} \\[pid:\\d+\\] "
                + "\\[CoreTag\\] \\(tid=\\d+\\) engine started\n.*"));
        // The error line carries the id of the thread that logged it, here the test thread.
        assertTrue(log.contains("[CoreTag] (tid=" + Thread.currentThread().getId() + ") engine failed\n"));

        app.getPrefs().edit().putBoolean(key, false).commit();
        Log2.log("CoreTag", "not kept");
        // With the preference off, the new line must not reach the file, while the earlier lines
        // may stay.
        assertFalse(logFile().contains("not kept"));
    }

    @Test
    public void libraryLogIsExportedWithTheOldLogBeforeIt() throws Exception {
        LogFileManager library = new LogFileManager();
        // Creates the log folder first, so the two writes below have somewhere to go.
        new File(library.getLogName()).getParentFile().mkdirs();
        Files.write(new File(library.getOldLogName()).toPath(), "old run\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(library.getLogName()).toPath(), "this run\n".getBytes(StandardCharsets.UTF_8));

        // The old log's text comes first, then the current one's.
        assertEquals("old run\nthis run\n", library.exportLog());
    }
}
