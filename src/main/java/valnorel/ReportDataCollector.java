/*
 * Assembles a crash report as a JSONObject whose keys are the numeric CrashReportConstants values
 * written as strings. It covers device build fields, package version, exception time, session
 * fields from ReportInfo and exported logs. Stack data is stored twice: once as full printed text
 * and once as a short hex hash used to group reports. ReportInfo is a plain holder filled by the
 * caller. A JSONException stops collection and returns whatever was added so far.
 */
package valnorel;

import static valnorel.CrashReportConstants.*;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.valnorel.android.phone.ValnorelApp;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportDataCollector {

  /**
   * Collects device, application and exception data into a report.
   *
   * @param context The current application context
   * @param exception The exception that was thrown
   * @return The collected report data
   */
  public JSONObject collectReport(Context context, Throwable exception, ReportInfo reportInfo) {
    JSONObject report = null;

    try {
      report = new JSONObject();

      final String packageName = context.getPackageName();

      report.put(String.valueOf(PHONE_MODEL), Build.MODEL);
      report.put(String.valueOf(ANDROID_VERSION), Build.VERSION.RELEASE);
      report.put(String.valueOf(ANDROID_SDK), String.valueOf(Build.VERSION.SDK_INT));
      report.put(String.valueOf(APP_PACKAGE), packageName);
      // Empty defaults keep both version keys present even when the package lookup below throws or
      // returns null.
      report.put(String.valueOf(APP_VERSION_CODE), "");
      report.put(String.valueOf(APP_VERSION_NAME), "");

      final PackageManager pm = context.getPackageManager();

      if (pm != null) {
        try {
          final PackageInfo pi = pm.getPackageInfo(packageName, 0);

          if (pi != null) {
            report.put(String.valueOf(APP_VERSION_CODE), String.valueOf(pi.versionCode));
            report.put(String.valueOf(APP_VERSION_NAME), pi.versionName);
          }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
      }

      report.put(String.valueOf(EXCEPTION_TIME), String.valueOf(System.currentTimeMillis()));
      report.put(String.valueOf(SESSION_START_DATE), String.valueOf(reportInfo.sessionStartTime));
      report.put(String.valueOf(EXCEPTION_STACKTRACE), stackTraceToString(exception));
      report.put(String.valueOf(EXCEPTION_ID), hashStackTrace(exception));
      report.put(String.valueOf(PHONE_PRODUCT), Build.PRODUCT);
      report.put(String.valueOf(PHONE_BRAND), Build.BRAND);
      // With org.json, putting a null value removes the key, so a null appState or sessionTag
      // leaves that key out of the report.
      report.put(String.valueOf(APP_STATE), reportInfo.appState);
      report.put(String.valueOf(SESSION_TAG), reportInfo.sessionTag);

      String data = null;
      try {
        data = ValnorelApp.getInstance().logger.toJson();
      } catch (LoggerException e) {
        Log.d("ReportDataCollector", "collect: Cannot export log", e);
        data = null;
      }

      // If log export failed, data is null here and the key is absent.
      report.put(String.valueOf(APP_INTERNAL_LOGFILE), data);

      LogFileManager libLogger = ValnorelApp.getInstance().getLibraryLogger();

      // The library log key is only present when recording is enabled, a library logger exists and
      // its export succeeds.
      if (ValnorelApp.getInstance().isRecordingEnabled() && libLogger != null) {
        data = null;
        try {
          data = libLogger.exportLog();
        } catch (LoggerException e) {
          Log.d("ReportDataCollector", "collect: Cannot export library log", e);
        }
        report.put(String.valueOf(LIB_INTERNAL_LOGFILE), data);
      }
    } catch (JSONException e) {
    }

    return report;
  }

  private String stackTraceToString(Throwable exception) {
    Throwable ex = exception;
    final Writer backing = new StringWriter();
    final PrintWriter writer = new PrintWriter(backing);

    // printStackTrace already prints a throwable's own cause chain, so each later pass repeats the
    // deeper part of the text.
    while (ex != null) {
      ex.printStackTrace(writer);
      ex = ex.getCause();
    }

    final String result = backing.toString();

    writer.close();

    try {
      backing.close();
    } catch (IOException ignored) {
    }

    return result;
  }

  /**
   * Only class and method names are used, not messages or line numbers, so the same crash path
   * groups together. For example, frames a.B.run then a.C.go build "a.Bruna.Cgo", whose String
   * hash is printed as unsigned hex of up to eight digits.
   */
  private String hashStackTrace(Throwable exception) {
    StringBuilder builder = new StringBuilder();
    Throwable ex = exception;

    while (ex != null) {
      for (StackTraceElement elm : ex.getStackTrace()) {
        builder.append(elm.getClassName());
        builder.append(elm.getMethodName());
      }

      ex = ex.getCause();
    }

    String result = builder.toString();
    int hash = result.hashCode();
    return Integer.toHexString(hash);
  }

  /**
   * Mutable holder that the caller fills and CrashHandler shares with the collector;
   * sessionStartTime is overwritten when the handler is constructed.
   */
  public static class ReportInfo {
    public String sessionTag;
    public long sessionStartTime;
    public String appState;
  }
}
