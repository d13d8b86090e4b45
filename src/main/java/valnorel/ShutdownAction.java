package valnorel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.valnorel.android.phone.ShutdownReceiver;

/**
 * Startup step that lets the running app hear the device shutting down: ShutdownReceiver is
 * registered once per process on the application context, so the app exits cleanly (accounts
 * unregistered, service stopped) before power-off. A receiver in the manifest may not get this
 * broadcast on newer Android versions.
 */
public class ShutdownAction implements ActivityAction {

    private static boolean registered = false;

    @Override
    public void perform(Activity activity) {
        synchronized (ShutdownAction.class) {
            if (registered) {
                return;
            }
            Context appContext = activity.getApplicationContext();
            IntentFilter filter = new IntentFilter(Intent.ACTION_SHUTDOWN);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                appContext.registerReceiver(new ShutdownReceiver(), filter,
                        Context.RECEIVER_NOT_EXPORTED);
            } else {
                appContext.registerReceiver(new ShutdownReceiver(), filter);
            }
            registered = true;
        }
    }
}
