package valnorel;

import android.content.Context;

import java.io.File;
import java.io.FilenameFilter;

final class CrashReportLister {
  private final Context context;

  /**
   * @param context Current application context for accessing it's files
   */
  public CrashReportLister(Context context) {
    this.context = context;
  }

  /**
   * List all crash reports that were bundled at the time this method is called.
   *
   * @return An array of filenames that end with ".crashreport" or an empty array if none exists
   */
  public String[] listCrashReports() {
    String[] crashReports;

    if (context == null) {
      crashReports = new String[0];
    } else {
      final File parentDir = context.getFilesDir();

      if (parentDir == null) {
        crashReports = new String[0];
      } else {
        // Only names ending in ".crashreport" are taken, which matches the filename the crash
        // handler writes.
        crashReports = parentDir.list(new FilenameFilter() {
          @Override
          public boolean accept(File dir, String filename) {
            return filename.endsWith(".crashreport");
          }
        });

        // File.list returns null when the directory can't be read, so every path here yields an
        // empty array, never null.
        if (crashReports == null) {
          crashReports = new String[0];
        }
      }
    }

    return crashReports;
  }
}
