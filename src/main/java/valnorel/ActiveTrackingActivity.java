/*
 * Tracks whether the activity is in an active state: set true on create, start and resume, and
 * cleared once instance state is saved, as isActive reports to callers.
 */
package valnorel;

import android.os.Bundle;

public abstract class ActiveTrackingActivity extends TouchTrackingActivity {
  private boolean active;

  public boolean isActive() {
    return active;
  }

  @Override
  public void onCreate( Bundle savedInstanceState ) {
    super.onCreate( savedInstanceState );

    active = true;
  }

  @Override
  public void onResume() {
    super.onResume();

    active = true;
  }

  @Override
  protected void onStart() {
    super.onStart();

    active = true;
  }

  @Override
  public void onSaveInstanceState( Bundle outState ) {
    super.onSaveInstanceState( outState );

    active = false;
  }
}
