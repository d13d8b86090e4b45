package valnorel;

import android.app.Activity;

import com.voxsun.www.R;

/**
 * Starts the poll events service and stops the {@link QuitValnorelManager} if it is running and the service
 * is not configured to start on screen start.
 */
public class PollEventsStartupAction implements ActivityAction {
  @Override
  public void perform( Activity theActivity ) {
    // Always started. Only stopping the quit manager depends on the resource flag and on whether
    // it is running.
    AppUtils.startPollService();

    if( !theActivity.getResources().getBoolean( R.bool.enable_poll_events_service_start_on_screen_start )
     && QuitValnorelManager.getInstance().isStarted()
    ) {
      QuitValnorelManager.getInstance().stop();
    }
  }
}
