/*
 * Keeps a set of listeners obtained from CollectionUtils.newSet. Adding and removing ignore null,
 * and a listener added twice is stored once, following set semantics.
 */
package valnorel;

import android.content.Context;

import java.util.Set;

public class ListenerRegistry {

    /**
     * Declares no methods, so it serves only as a type marker for registration.
     */
    public interface Listener {

    }

    private boolean active = false;
    private boolean enabled = true;
    private Context context;
    private final Set<Listener> listeners;

    public ListenerRegistry(Context context) {
        this.context = context;
        listeners = CollectionUtils.newSet();
    }

    public void addListener(Listener listener) {
        if(listener != null) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        if(listener != null) {
            listeners.remove(listener);
        }
    }


}
