/*
 * Monitor-guarded queue of Runnables: put appends, marks work pending and wakes one waiter; take
 * waits only when the queue is empty with nothing pending, then polls, so it can return null after
 * an interrupt.
 */
package valnorel;

import java.util.LinkedList;
import java.util.Queue;

public class ActionQueue {
    private Queue<Runnable> queue = new LinkedList();
    private boolean hasPending = false;

    synchronized Runnable take() {
        if (this.queue.isEmpty() && !this.hasPending) {
            try {
                wait();
            } catch (InterruptedException e) {
                Log2.d("ActionQueue", "ActionQueue get wait interrupted");
            }
        }
        Runnable poll = this.queue.poll();
        // Cleared on each take, so after five puts without a take the sixth put waits.
        this.hasPending = false;
        notify();
        return poll;
    }

    synchronized void put(Runnable runnable) {
        // Waits once for the consumer when the queue is getting long
        if (this.queue.size() > 4 && this.hasPending) {
            try {
                wait();
            } catch (InterruptedException e) {
                Log2.d("ActionQueue", "ActionQueue put wait interrupted");
            }
        }
        this.queue.offer(runnable);
        this.hasPending = true;
        notify();
    }
}
