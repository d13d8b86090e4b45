package valnorel;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.voxsun.www.R;

/**
 * App-start set-up of the notification channels the app posts to. From Android 8 a notification
 * without a known channel is not shown, and a foreground service cannot use it.
 */
public final class AppInitializer {

    /**
     * The service's registration status notification.
     */
    public static final String CHANNEL_STATUS = "status";

    /**
     * Incoming and ongoing calls.
     */
    public static final String CHANNEL_CALLS = "calls";

    public static final String CHANNEL_MISSED_CALLS = "missed_calls";

    private AppInitializer() {
    }

    /**
     * Creating a channel that already exists only updates its name, so this runs on every start.
     */
    public static void init(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_STATUS,
                context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_CALLS,
                context.getString(R.string.notification_incoming_call),
                NotificationManager.IMPORTANCE_HIGH));
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_MISSED_CALLS,
                context.getString(R.string.notification_missedCallsTitle),
                NotificationManager.IMPORTANCE_DEFAULT));
    }
}
