package valnorel;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.json.JSONObject;

public class CrashReportStore {
  private final Context context;

  /**
   * @param context Current applicatin context for accessing internal storage
   */
  public CrashReportStore(Context context) {
    this.context = context;
  }

  /**
   * Write the report to the applications internal file storage
   *
   * @param reportJSON The json with the report data
   * @param filename   The filename of the report
   */
  public void writeReport(JSONObject reportJSON, String filename) {
    FileOutputStream fOut = null;
    OutputStreamWriter osw = null;

    try {
      // MODE_PRIVATE replaces any existing file of the same name. Write failures are only printed,
      // so nothing is stored for them.
      fOut = context.openFileOutput(filename, Context.MODE_PRIVATE);
      osw = new OutputStreamWriter(fOut, "UTF-8");
      osw.write(reportJSON.toString());
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      try {
        if (osw != null) osw.close();
        if (fOut != null) fOut.close();
      } catch (IOException ignored) { /* do nothing */ }
    }
  }

  /**
   * Read the report from the specified file and return it's content as json.
   *
   * @param filename The filename of the report
   * @throws IllegalArgumentException when the filename is invalid
   * @return The report json in a String format
   */
  public String readReport(String filename) {
    FileInputStream fIn = null;
    BufferedReader reader = null;
    BufferedInputStream bis = null;
    String data = null;

    try {
      fIn = context.openFileInput(filename);

      if (fIn != null) {
        bis = new BufferedInputStream(fIn, 8192);
        reader = new BufferedReader(new InputStreamReader(bis, "UTF-8"));
        // Only the first line is read. JSONObject.toString writes no line breaks, so that one line
        // holds the whole report.
        data = reader.readLine();
      } else {
        throw new IllegalArgumentException("Invalid crash report filename : " + filename);
      }
    } catch (IOException e) {
      // Read failures, including a missing file, give null, and the cleanup task deletes such a
      // file.
      data = null;
    } finally {
      try {
        if (fIn != null) fIn.close();
        if (reader != null) reader.close();
        if (bis != null) bis.close();
      } catch (IOException ignored) { /* do nothing */ }
    }

    return data;
  }
}
