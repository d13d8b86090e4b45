package valnorel;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Collection helpers for listener sets.
 */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    /**
     * A set that keeps insertion order, stores each element once and may be changed while it is
     * iterated, as listener sets are when a listener removes itself from its callback.
     */
    public static <T> Set<T> newSet() {
        return new CopyOnWriteArraySet<T>();
    }
}
