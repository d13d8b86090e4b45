/*
 * Captures uncaught exceptions by building a JSON crash report with ReportDataCollector, saving it
 * to internal storage, and then starting background threads that submit it and show an error toast
 * before the process is ended. A successful submit deletes that report's file and starts a cleanup
 * pass that resubmits every other stored report. If anything on this path throws, the original
 * exception goes to the previously registered handler instead. The ReportInfo passed in is shared
 * with the collector, which reads its start time, tag and app state.
 */
package valnorel;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.voxsun.www.R;

import org.json.JSONObject;

import valnorel.ReportDataCollector.ReportInfo;

/**
 * Used to handle an exception, send stracktrace
 *
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
  private final Thread.UncaughtExceptionHandler defaultHandler;
  private final CrashReportStore reportStore;
  private final ReportSender reportSender;
  private final CrashReportLister crashReportLister;
  private final Context context;
  private final ReportInfo sessionInfo;

  /**
   * @param context Current application context for internal file storage access
   * @param defaultHandler The previously registered uncaught exception handler.
   * This handler should be invoked in case that something goes wrong.
   */
  public CrashHandler(Context context,
      Thread.UncaughtExceptionHandler defaultHandler,
      ReportInfo sessionInfo,
      ReportSender sender) {
    this.context = context;
    this.sessionInfo = sessionInfo;
    // Stamping the shared ReportInfo here means the report's session start value and its file name
    // both come from construction time, so a start time of 12345 gives the file 12345.crashreport.
    sessionInfo.sessionStartTime = System.currentTimeMillis();
    this.crashReportLister = new CrashReportLister(context);
    reportSender = sender;
    this.defaultHandler = defaultHandler;
    reportStore = new CrashReportStore(context);
  }

  @Override
  public void uncaughtException(Thread thread, Throwable ex) {
    try {
      final ReportDataCollector collector = new ReportDataCollector();
      JSONObject reportJSON = collector.collectReport(context, ex, sessionInfo);
      final String filename = createReportFileName();
      // The report is stored before any sending, so it stays on disk for a later cleanup pass if
      // the submit fails or the process dies first.
      reportStore.writeReport(reportJSON, filename);
      // Each task starts its own thread in its constructor, so no reference needs to be kept.
      new SendReportTask(filename, reportSender, reportJSON);
      new ErrorToastTask();
      try {
        // This gives the sending and toast threads about three seconds before the process is
        // killed; an interrupt only shortens the wait.
        Thread.sleep(3000L);
      } catch (InterruptedException ignored) {
      }
      Log.e("Valnorel", ex.getMessage(), ex);
      android.os.Process.killProcess(android.os.Process.myPid());
      System.exit(10);
    } catch (Throwable e) {
      if (defaultHandler != null) {
        defaultHandler.uncaughtException(thread, ex);
      }
    }
  }

  private String createReportFileName() {
    return String.valueOf(sessionInfo.sessionStartTime) + ".crashreport";
  }

  class SendReportTask implements Runnable {
    private final String filename;
    private final ReportSender reportSender;
    private final JSONObject reportJson;

    public SendReportTask(String filename, ReportSender sender, JSONObject reportJson) {
      reportSender = sender;
      this.filename = filename;
      this.reportJson = reportJson;
      (new Thread(this)).start();
    }

    @Override
    public void run() {
      // If the submit fails, the stored file is kept so that a later cleanup can retry it.
      if (reportSender.submitReport(reportJson.toString())) {
        context.deleteFile(filename);
        new CleanupTask();
      }
    }
  }

  /**
   * This task tries to send all stored crash reports. Reports that were sent or could not be
   * read are deleted.
   *
   */
  class CleanupTask implements Runnable {
    public CleanupTask() {
      (new Thread(this)).start();
    }

    @Override
    public void run() {
      // Every stored report is tried, including ones left by earlier crashes; a file that reads as
      // null is deleted, and a failed submit keeps the file.
      String[] reports = crashReportLister.listCrashReports();

      for (String filename : reports) {
        String reportJSON = reportStore.readReport(filename);

        if (reportJSON == null) {
          context.deleteFile(filename);
        } else if (reportSender.submitReport(reportJSON)) {
          context.deleteFile(filename);
        }
      }
    }
  }

  class ErrorToastTask implements Runnable {
    public ErrorToastTask() {
      (new Thread(this)).start();
    }

    @Override
    public void run() {
      // A Toast needs a Looper on this worker thread, and loop() keeps the thread alive so the
      // toast can show until the process is killed; if the string resource is missing, no toast
      // appears.
      Looper.prepare();
      try {
        Toast.makeText(context, context.getString(R.string.toast_general_error), Toast.LENGTH_SHORT).show();
      } catch (Resources.NotFoundException e) {
      }
      Looper.loop();
    }
  }
}
