/*
 * An eager process-wide singleton holding three listener sets; only the state listener set has add
 * and remove methods, where add rejects null through Preconditions and remove quietly ignores
 * null.
 */
package valnorel;

import java.util.Set;

public class CallbackHub {

    /**
     * Created at class load, so getInstance needs no locking.
     */
    private static CallbackHub instance = new CallbackHub();
    private final Set<StateListener> stateListeners = CollectionUtils.newSet();
    private final Set<Observer2> observers = CollectionUtils.newSet();
    private final Set<EventListener> eventListeners = CollectionUtils.newSet();

    private CallbackHub() {
    }

    public void addStateListener(StateListener callback) {
        Preconditions.checkNotNull(callback);
        this.stateListeners.add(callback);
    }

    public void removeStateListener(StateListener callback) {
        if (callback != null) {
            this.stateListeners.remove(callback);
        }

    }

    public static CallbackHub getInstance() {
        return instance;
    }

    public interface StateListener {
    }

    public interface Observer2 {
    }

    public interface EventListener {
    }
}
