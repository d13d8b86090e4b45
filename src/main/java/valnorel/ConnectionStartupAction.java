package valnorel;

import android.app.Activity;

import com.valnorel.android.phone.ValnorelApp;

/**
 * Initializes and activates network monitor so we're up-to-date about the state of the connection.
 */
public class ConnectionStartupAction implements ActivityAction {
  @Override
  public void perform( Activity theActivity ) {
    NetworkMonitor connectionMonitor = ValnorelApp.getInstance().callManager;

    // The initial check runs only when no connection state exists yet.
    if( connectionMonitor.getState().equals( ConnectionState.NOT_CONNECTED ) ) {
      connectionMonitor.checkInitialState();
    }
  }
}
