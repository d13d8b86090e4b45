/*
 * Bounded in-memory log queue, 500 entries by default, that evicts its oldest entry instead of
 * rejecting a new one once full; debug ignores its input, and toJson joins each message's JSON
 * with newlines, head to tail.
 */
package valnorel;

import androidx.annotation.NonNull;

import java.util.concurrent.LinkedBlockingDeque;

public final class LogBuffer extends LinkedBlockingDeque<LogMessage> implements Logger {
    @Override
    public boolean offer(@NonNull LogMessage o) {
        return enqueue(o);
    }

    public LogBuffer(int capacity) {
        super(capacity);
    }

    public LogBuffer() {
        this(500);
    }

    @Override
    public void debug(String tag, String message) {
    }

    @Override
    public String toJson() {
        final StringBuilder export = new StringBuilder();
        for (LogMessage message : this) {
            export.append(message.toJson()).append("\n");
        }
        return export.toString();
    }

    /**
     * Adds the message, dropping the oldest entry when the buffer is full.
     */
    public boolean enqueue(@NonNull LogMessage message) {
        // super.offer avoids looping back through the overridden offer; when full, take() drops
        // the head, the oldest message, and one retry follows, while an interrupt leaves false.
        boolean result = super.offer(message);
        if (!result) {
            try {
                take();
                result = super.offer(message);
            } catch (InterruptedException ignore) {
            }
        }
        return result;
    }
}
