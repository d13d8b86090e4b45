/*
 * Broadcast receiver that forwards every received intent, whatever its action or extras, to an
 * optional change listener; with a null listener, receiving does nothing.
 */
package valnorel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ActionReceiver extends BroadcastReceiver {
    private final ChangeListener listener;

    public ActionReceiver(ChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent i) {
        if (listener != null) {
            listener.onChange();
        }
    }

    public interface ChangeListener {
        void onChange();
    }
}
