package valnorel;

import android.app.Activity;

/**
 * An abstract superclass for {@link ActivityAction} chains. Extend this and set up actions to chain them
 * as needed.
 */
public abstract class CompositeStartupAction implements ActivityAction {
  protected ActivityAction[] actions;

  CompositeStartupAction() {
  }

  /**
   * Runs actions in array order. A StartupAbortException from any action skips the rest and goes
   * no further. Subclasses must assign actions first.
   */
  @Override
  public void perform( Activity theActivity ) {
    try {
      for( ActivityAction action : actions ) {
        action.perform( theActivity );
      }
    } catch( StartupAbortException ignored ) {
    }
  }
}
