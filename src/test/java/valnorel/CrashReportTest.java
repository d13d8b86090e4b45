/*
 * Builds crash reports with ReportDataCollector from a fixed session and a thrown exception,
 * checks their fields and storage through CrashReportStore, and runs the crash handler's
 * CleanupTask against stored files. Report fields are keyed by CrashReportConstants values written
 * as decimal strings. The upload test waits on file deletion in sleep loops, first with no server
 * and then with StubServer writing received uploads under the temporary folder.
 */
package valnorel;

import android.content.Context;

import com.valnorel.android.phone.ValnorelApp;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * Crash reports: what the crash handler writes for an uncaught exception, and how stored reports
 * reach the crash server (the handler's own exit path is not run: it ends the process).
 */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    @Rule
    public TemporaryFolder uploads = new TemporaryFolder();

    private static String key(int constant) {
        return String.valueOf(constant);
    }

    /**
     * Thrown and caught so the exception gets a stack trace from this method: every call fails at
     * the same place and only the message differs; the IOException cause lets the trace be checked
     * for nested causes.
     */
    private static Throwable crashIn(String message) {
        try {
            throw new IllegalStateException(message, new IOException("socket closed"));
        } catch (IllegalStateException e) {
            return e;
        }
    }

    private static JSONObject report(Throwable crash) {
        ReportDataCollector.ReportInfo info = new ReportDataCollector.ReportInfo();
        // Fixed session values, checked field by field in the first test.
        info.appState = "device-1";
        info.sessionTag = "session-1";
        info.sessionStartTime = 1234L;
        return new ReportDataCollector().collectReport(ValnorelApp.getInstance(), crash, info);
    }

    @Test
    public void reportHoldsTheCrashAndItsSessionAndIsStoredWhole() throws Exception {
        Context context = ValnorelApp.getInstance();
        JSONObject report = report(crashIn("engine gone"));

        assertEquals(context.getPackageName(), report.getString(key(CrashReportConstants.APP_PACKAGE)));
        assertEquals("device-1", report.getString(key(CrashReportConstants.APP_STATE)));
        assertEquals("session-1", report.getString(key(CrashReportConstants.SESSION_TAG)));
        assertEquals("1234", report.getString(key(CrashReportConstants.SESSION_START_DATE)));
        String trace = report.getString(key(CrashReportConstants.EXCEPTION_STACKTRACE));
        assertTrue(trace.contains("engine gone"));
        assertTrue(trace.contains("socket closed"));
        // The same place of failure gives the same id whatever the message; another place another id.
        assertEquals(report.getString(key(CrashReportConstants.EXCEPTION_ID)),
                report(crashIn("other text")).getString(key(CrashReportConstants.EXCEPTION_ID)));
        // A RuntimeException created in the test method fails elsewhere, so its id must differ.
        assertNotEquals(report.getString(key(CrashReportConstants.EXCEPTION_ID)),
                report(new RuntimeException("engine gone")).getString(key(CrashReportConstants.EXCEPTION_ID)));

        CrashReportStore store = new CrashReportStore(context);
        store.writeReport(report, "1234.crashreport");
        // The store must return the report's exact JSON text.
        assertEquals(report.toString(), store.readReport("1234.crashreport"));
    }

    @Test
    public void storedReportsWaitForTheCrashServerAndAreDeletedOnceSent() throws Exception {
        ValnorelApp app = ValnorelApp.getInstance();
        // The app's uncaught exception handler is expected to be a CrashHandler.
        CrashHandler handler = (CrashHandler) app.getUncaughtExceptionHandler();
        JSONObject report = report(crashIn("engine gone"));
        new CrashReportStore(app).writeReport(report, "1234.crashreport");
        // An empty report file, which the cleanup is expected to drop.
        new FileOutputStream(new File(app.getFilesDir(), "5678.crashreport")).close();
        File sent = new File(app.getFilesDir(), "1234.crashreport");
        File unreadable = new File(app.getFilesDir(), "5678.crashreport");

        // No server answers: the report stays for a later try, the unreadable one is dropped.
        handler.new CleanupTask();
        // Constructing the task is all the test does to start it; waits up to 5 s for the empty
        // file to go, then 1 s more so a failed upload of the other report has time to finish.
        for (int i = 0; i < 50 && unreadable.exists(); i++) {
            Thread.sleep(100);
        }
        Thread.sleep(1000);
        assertFalse(unreadable.exists());
        assertTrue(sent.exists());

        // StubServer stores each upload under the temporary folder's root.
        StubServer.start(uploads.getRoot());
        try {
            handler.new CleanupTask();
            for (int i = 0; i < 100 && sent.exists(); i++) {
                Thread.sleep(100);
            }
        } finally {
            // Stopped in finally so a failed wait does not leave the server running.
            StubServer.stop();
        }
        assertFalse(sent.exists());
        // The uploaded report field, as the stub server stored it, must hold the same JSON text as
        // the stored report.
        File field = new File(uploads.getRoot(), "crash-reports.example/1/report");
        assertEquals(report.toString(), new String(Files.readAllBytes(field.toPath()), StandardCharsets.UTF_8));
    }
}
