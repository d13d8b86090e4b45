/*
 * Starts its own thread on construction, which loops forever taking actions from the given queue
 * and running each non-null one in turn.
 */
package valnorel;

public class ActionQueueConsumer implements Runnable {
    private final ActionQueue actionQueue;

    public ActionQueueConsumer(ActionQueue actionQueue) {
        this.actionQueue = actionQueue;
        new Thread(this, "ActionQueueConsumer").start();
    }

    @Override
    public void run() {
        while (true) {
            Runnable action = this.actionQueue.take();
            if (action != null) {
                action.run();
            }
        }
    }
}
