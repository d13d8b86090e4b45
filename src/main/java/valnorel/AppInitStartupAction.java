/*
 * Sends the stop-quit broadcast from the given activity, then marks the shared app instance as
 * being in the foreground.
 */
package valnorel;

import android.app.Activity;

import com.valnorel.android.phone.ValnorelApp;

/**
 * Performs the initial application state initialization.
 */
public class AppInitStartupAction implements ActivityAction {
  @Override
  public void perform( Activity theActivity ) {
    ValnorelApp app = ValnorelApp.getInstance();
    AppUtils.sendStopQuitBroadcast( theActivity );

    app.setForegroundState( true );
  }
}
