/*
 * On confirmation, starts a new thread that deletes conversations. With no thread ids it deletes
 * all of them; otherwise it deletes only the listed ones. Results go to the given listener, with
 * token 1801.
 */
package valnorel;

import android.app.Dialog;
import android.view.View;

import java.util.Collection;

public class DeleteThreadsDialog extends BaseDialogFragment {
    private final Collection<Long> threadIds;
    private final Conversation.DeleteListener resultListener;

    public DeleteThreadsDialog(Collection<Long> threadIds, Conversation.DeleteListener resultListener) {
        this.threadIds = threadIds;
        this.resultListener = resultListener;
        tag = "DeleteThreadsDialogFragment";
    }

    @Override
    public void onPositiveButton(View view, Dialog dialog) {
        super.onPositiveButton(view, dialog);

        // The constructor starts the thread itself, so creating the object is enough.
        new ThreadRunner();
    }

    class ThreadRunner implements Runnable {
        public ThreadRunner() {
            new Thread(this).start();
        }

        @Override
        public void run() {
            // A null collection means delete everything; only in that case is the draft cache
            // refreshed.
            if (threadIds == null) {
                Conversation.startDeleteAll(resultListener, 1801);
                DraftCache.getInstance().refresh();
            } else {
                Conversation.startDelete(resultListener, 1801, threadIds);
            }
        }
    }
}
