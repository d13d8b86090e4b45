/*
 * Runs the connection check, poll service start and shutdown action, in that order.
 */
package valnorel;

public class DefaultStartupActions extends CompositeStartupAction {
  public DefaultStartupActions() {
    this.actions = new ActivityAction[] {
     new ConnectionStartupAction()
    ,new PollEventsStartupAction()
    ,new ShutdownAction()
    };
  }
}
