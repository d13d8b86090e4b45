/*
 * Records messages with the time each was added, in two lists kept index-aligned, and the
 * constructor adds an empty first entry. NullLog ignores addMessage. Because the constructor's
 * call dispatches to that override, a NullLog's lists stay empty.
 */
package valnorel;

import java.util.ArrayList;
import java.util.List;

public class TimestampedLog {
    private final String label;
    private final List<Long> timestamps = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();

    private TimestampedLog(String label) {
        this.label = label;
        addMessage("");
    }

    public void addMessage(String msg) {
        timestamps.add(System.currentTimeMillis());
        messages.add(msg);
    }

    static class NullLog extends TimestampedLog {
        public static final NullLog NULL_LOG = new NullLog();

        public NullLog() {
            super(null);
        }

        @Override
        public void addMessage(String msg) {
        }
    }
}
