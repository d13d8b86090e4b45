package valnorel;

import android.app.Activity;

import com.voxsun.www.R;
import com.valnorel.android.phone.ValnorelApp;

import java.io.File;

public class DebugMailStartupAction implements ActivityAction {
  @Override
  public void perform( Activity theActivity ) {
    ValnorelApp appInstance = ValnorelApp.getInstance();
    // The vibrate flag is a run-once guard here. It is cleared after the first check even when no
    // log files exist, so the dialog appears at most once while the flag stays off.
    if( appInstance.getResources().getBoolean( R.bool.send_debug_mail ) && appInstance.isVibrateEnabled() ) {
      showDebugMailDialog( theActivity );
      appInstance.setVibrateEnabled( false );
    }
  }

  /**
   * Displays the debug mail dialog if the dump directory contains any log files.
   */
  private void showDebugMailDialog(Activity theActivity) {
    String dumpDir = ValnorelApp.getDumpDir();
    if( hasLogFiles( dumpDir ) ) {
      DebugMailDialog debugMail = new DebugMailDialog( theActivity );
      debugMail.show( theActivity.getFragmentManager() );
    }
  }

  /**
   * Checks if there are any log files in a directory of which path is specified in theDirName.
   * @return true if theDirName contains any files
   */
  private boolean hasLogFiles( String theDirName ) {
    File dir = new File( theDirName );
    File[] files = dir.listFiles();
    // listFiles returns null when the path is not a readable directory. Any entry counts,
    // subdirectories included.
    return files != null && files.length != 0;
  }

  /**
   * Deletes all files within a directory.
   * @param dirName directory to clear
   */
  public static void clearDirectory( String dirName ) {
    File logsDirectory = new File( dirName );
    if( logsDirectory.isDirectory() ) {
      // Deletes direct entries only; File.delete fails without an exception for non-empty
      // subdirectories.
      String[] files = logsDirectory.list();
      for( int i = 0; i < files.length; i++ ) {
        new File( dirName, files[i] ).delete();
      }
    }
  }
}
