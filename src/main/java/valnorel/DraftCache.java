/*
 * Keeps an in-memory set of thread ids that have drafts and tells registered listeners whenever an
 * id enters or leaves the set. The set is loaded from the draft table on a background thread and
 * also changed through updateThread. threadLock guards the set, listenerLock the listeners and
 * initLock the initialized flag, which no method here sets on its own. init must run before
 * getInstance returns a usable object.
 */
package valnorel;

import android.content.Context;
import android.database.Cursor;

import java.util.HashSet;
import java.util.Set;

public class DraftCache {
    private static DraftCache instance;
    private final Context context;
    static final String[] THREAD_ID_PROJECTION = {"thread_id"};
    private final HashSet<ThreadChangeListener> listeners = new HashSet<>(1);
    private final Object listenerLock = new Object();
    private final Object threadLock = new Object();
    private final Object initLock = new Object();
    private boolean initialized = false;
    /**
     * Replaced wholesale by loadThreadIds, so readers must take threadLock to see a consistent
     * set.
     */
    private HashSet<Long> threadIds = new HashSet<>(4);

    public interface ThreadChangeListener {
        void onThreadChanged(long threadId, boolean hasDraft);
    }

    private DraftCache(Context context) {
        this.context = context;
        // The first load starts at construction, so hasDraft answers false until it finishes.
        refresh();
    }

    public void refresh() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                DraftCache.this.loadThreadIds();
            }
        }, "DraftCache.refresh");
        // 1 is the lowest Java thread priority, which keeps the reload behind other work.
        thread.setPriority(1);
        thread.start();
    }

    public void updateThread(long threadId, boolean hasDraft) {
        boolean changed;
        // Ids of zero or below are ignored, and listeners hear only of real changes, since add and
        // remove return false for an id already present or missing.
        if (threadId > 0) {
            synchronized (this.threadLock) {
                changed = hasDraft ? this.threadIds.add(Long.valueOf(threadId)) : this.threadIds.remove(Long.valueOf(threadId));
            }
            if (changed) {
                // Listeners are called with listenerLock held, after threadLock has been released.
                synchronized (this.listenerLock) {
                    for (ThreadChangeListener listener : this.listeners) {
                        listener.onThreadChanged(threadId, hasDraft);
                    }
                }
            }
        }
    }

    public boolean hasDraft(long threadId) {
        boolean contains;
        synchronized (this.threadLock) {
            contains = this.threadIds.contains(Long.valueOf(threadId));
        }
        return contains;
    }

    public void addListener(ThreadChangeListener threadChangeListener) {
        synchronized (this.listenerLock) {
            this.listeners.add(threadChangeListener);
        }
    }

    public void removeListener(ThreadChangeListener threadChangeListener) {
        synchronized (this.listenerLock) {
            this.listeners.remove(threadChangeListener);
        }
    }

    public boolean isInitialized() {
        boolean value;
        synchronized (this.initLock) {
            value = this.initialized;
        }
        return value;
    }

    public void setInitialized(boolean initialized) {
        synchronized (this.initLock) {
            this.initialized = initialized;
        }
    }

    /**
     * Reloads the ids of threads that have drafts and notifies listeners of the differences.
     */
    private void loadThreadIds() {
        HashSet<Long> set = new HashSet<>();
        // Column 0 of each row is the thread id requested by THREAD_ID_PROJECTION; a null cursor
        // leaves the new set empty.
        Cursor query = this.context.getContentResolver().query(MessagingDatabase.ConversationTable.DraftTable.CONTENT_URI, THREAD_ID_PROJECTION, null, null, null);
        if (query != null) {
            try {
                if (query.moveToFirst()) {
                    while (!query.isAfterLast()) {
                        set.add(Long.valueOf(query.getLong(0)));
                        query.moveToNext();
                    }
                }
            } finally {
                query.close();
            }
        }
        Set<Long> added;
        Set<Long> removed;
        synchronized (this.threadLock) {
            HashSet<Long> oldThreadIds = this.threadIds;
            this.threadIds = set;
            synchronized (this.listenerLock) {
                // With no listeners the new set is kept, but no difference is computed.
                if (this.listeners.size() < 1) {
                    return;
                }
            }
            // Example: old {3, 5} and new {5, 8} give added {8} and removed {3}, so each listener
            // gets (8, true) and then (3, false).
            added = new HashSet<>(set);
            added.removeAll(oldThreadIds);
            removed = new HashSet<>(oldThreadIds);
            removed.removeAll(set);
        }
        synchronized (this.listenerLock) {
            for (ThreadChangeListener listener : this.listeners) {
                for (Long threadId : added) {
                    listener.onThreadChanged(threadId, true);
                }
                for (Long threadId : removed) {
                    listener.onThreadChanged(threadId, false);
                }
            }
        }
    }

    public static void init(Context context) {
        instance = new DraftCache(context);
    }

    public static DraftCache getInstance() {
        return instance;
    }
}
