package valnorel;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Queue of the app's snackbars (BaseSnackbar): one is shown at a time, the next one waits, and a
 * shown one is dismissed when its time is up unless its timeout is paused (while the user touches
 * or swipes it). The design library has the same for its own Snackbar, but not for use by other
 * packages.
 */
class SnackbarManager {

    /**
     * The snackbar's side: asked to show itself, or to hide with a dismiss event.
     */
    interface Callback {
        void show();

        void dismiss(int event);
    }

    static final int LENGTH_INDEFINITE = -2;
    static final int LENGTH_SHORT = -1;
    static final int LENGTH_LONG = 0;

    private static final int SHORT_DURATION_MS = 1500;
    private static final int LONG_DURATION_MS = 2750;
    /**
     * Dismiss event of a snackbar whose time ran out, and of one replaced by another.
     */
    private static final int DISMISS_EVENT_TIMEOUT = 2;
    private static final int DISMISS_EVENT_CONSECUTIVE = 4;
    private static final int MSG_TIMEOUT = 0;

    private static final SnackbarManager INSTANCE = new SnackbarManager();

    private final Object lock = new Object();
    private final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (message.what == MSG_TIMEOUT) {
                handleTimeout((Record) message.obj);
                return true;
            }
            return false;
        }
    });

    private Record current;
    private Record next;

    private SnackbarManager() {
    }

    static SnackbarManager getInstance() {
        return INSTANCE;
    }

    /**
     * Shows the snackbar now or, while another is shown, after it; duration is LENGTH_* or
     * milliseconds. Showing the current one again only restarts its time.
     */
    void show(int duration, Callback callback) {
        synchronized (lock) {
            if (isCurrent(callback)) {
                current.duration = duration;
                handler.removeCallbacksAndMessages(current);
                scheduleTimeout(current);
                return;
            }
            if (isNext(callback)) {
                next.duration = duration;
            } else {
                next = new Record(duration, callback);
            }
            if (current != null && cancel(current, DISMISS_EVENT_CONSECUTIVE)) {
                // The current one is on its way out; the next shows when it reports dismissed.
                return;
            }
            current = null;
            showNext();
        }
    }

    void dismiss(Callback callback, int event) {
        synchronized (lock) {
            if (isCurrent(callback)) {
                cancel(current, event);
            } else if (isNext(callback)) {
                cancel(next, event);
            }
        }
    }

    /**
     * The snackbar has been hidden: the next one, if any, is shown.
     */
    void onDismissed(Callback callback) {
        synchronized (lock) {
            if (isCurrent(callback)) {
                current = null;
                if (next != null) {
                    showNext();
                }
            }
        }
    }

    /**
     * The snackbar is on screen: its time starts.
     */
    void onShown(Callback callback) {
        synchronized (lock) {
            if (isCurrent(callback)) {
                scheduleTimeout(current);
            }
        }
    }

    void pauseTimeout(Callback callback) {
        synchronized (lock) {
            if (isCurrent(callback) && !current.paused) {
                current.paused = true;
                handler.removeCallbacksAndMessages(current);
            }
        }
    }

    void restoreTimeoutIfPaused(Callback callback) {
        synchronized (lock) {
            if (isCurrent(callback) && current.paused) {
                current.paused = false;
                scheduleTimeout(current);
            }
        }
    }

    boolean isCurrentOrNext(Callback callback) {
        synchronized (lock) {
            return isCurrent(callback) || isNext(callback);
        }
    }

    private void showNext() {
        if (next != null) {
            current = next;
            next = null;
            final Callback callback = current.callback.get();
            if (callback != null) {
                callback.show();
            } else {
                // The snackbar is gone; nothing is shown.
                current = null;
            }
        }
    }

    private boolean cancel(Record record, int event) {
        final Callback callback = record.callback.get();
        if (callback != null) {
            handler.removeCallbacksAndMessages(record);
            callback.dismiss(event);
            return true;
        }
        return false;
    }

    private boolean isCurrent(Callback callback) {
        return current != null && current.is(callback);
    }

    private boolean isNext(Callback callback) {
        return next != null && next.is(callback);
    }

    private void scheduleTimeout(Record record) {
        if (record.duration == LENGTH_INDEFINITE) {
            return;
        }
        int duration = LONG_DURATION_MS;
        if (record.duration > 0) {
            duration = record.duration;
        } else if (record.duration == LENGTH_SHORT) {
            duration = SHORT_DURATION_MS;
        }
        handler.removeCallbacksAndMessages(record);
        handler.sendMessageDelayed(Message.obtain(handler, MSG_TIMEOUT, record), duration);
    }

    private void handleTimeout(Record record) {
        synchronized (lock) {
            if (current == record || next == record) {
                cancel(record, DISMISS_EVENT_TIMEOUT);
            }
        }
    }

    private static final class Record {
        final WeakReference<Callback> callback;
        int duration;
        boolean paused;

        Record(int duration, Callback callback) {
            this.callback = new WeakReference<>(callback);
            this.duration = duration;
        }

        boolean is(Callback other) {
            return other != null && callback.get() == other;
        }
    }
}
