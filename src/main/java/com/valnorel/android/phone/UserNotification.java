/*
 * Builds the ongoing status notification that the polling service shows in the foreground,
 * choosing icon, color and text from the active account's registration state. refreshAndBuild
 * pulls fresh state from the core and then builds. buildNotification reuses the cached fields, and
 * onSharedPreferenceChanged reposts with that cached state when the show-notification setting
 * changes. The single instance is created when the class loads, so AppRater.app must already exist
 * by then.
 */
package com.valnorel.android.phone;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.voxsun.www.R;
import com.valnorel.android.ui.MainActivity;

import valnorel.Account;
import valnorel.AppInitializer;
import valnorel.AppRater;
import valnorel.RegistrationState;
import valnorel.VersionCheck;

public class UserNotification implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Cached display state. updateStatusDisplay rewrites icon, color and text from
     * registrationState, accountName and hasAccount on every build.
     */
    private int iconRes = R.drawable.ic_notification_user;
    private int colorRes = R.color.user_not_registered;
    private String contentText;
    private String accountName = "";
    private boolean showInitText = false;
    private RegistrationState registrationState = RegistrationState.NOT_REGISTERED;
    private boolean hasAccount = false;
    private static UserNotification instance = new UserNotification();

    /**
     * Registers for preference changes once, since the constructor runs only for the static
     * instance.
     */
    private UserNotification() {
        AppRater.app.getPrefs().registerOnSharedPreferenceChangeListener(this);

        // Set a default content text that will be shown on very early startup
        contentText = AppRater.app.getString(R.string.notification_user_no_account);
    }

    public Notification refreshAndBuild(boolean showInitText) {
        this.showInitText = showInitText;

        Account account = ValnorelApp.getInstance().core.getActiveAccount();

        // With no active account, accountName keeps its last value. hasAccount false makes
        // updateStatusDisplay show the no-account text instead, so the old name is not displayed.
        if (account != null) {
            accountName = account.getRegisteredUser().getAccountName();
            registrationState = account.getRegisteredUser().getStatus();
            hasAccount = true;
        } else {
            hasAccount = false;
            registrationState = RegistrationState.NOT_REGISTERED;
        }

        return buildNotification();
    }

    public Notification buildNotification() {
        updateStatusDisplay();

        int priority;
        // Hiding the status setting does not remove the notification, which the foreground service
        // needs; it only drops to minimum priority.
        if (!isStatusVisible()) {
            priority = Notification.PRIORITY_MIN;
        } else {
            priority = Notification.PRIORITY_DEFAULT;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(AppRater.app, AppInitializer.CHANNEL_STATUS)
                .setWhen(System.currentTimeMillis())
                .setDefaults(0)
                .setOnlyAlertOnce(true)
                .setContentIntent(createContentIntent())
                .setSmallIcon(iconRes)
                .setContentTitle(AppRater.app.getString(R.string.app_name))
                .setPriority(priority)
                .setContentText(contentText)
                .setTicker(contentText);

        if (VersionCheck.isAtLeastLollipop()) {
            builder.setColor(ContextCompat.getColor(AppRater.app, colorRes));
        }

        Notification note = builder.build();

        // No-clear and ongoing together keep the user from swiping the notification away.
        note.flags |= Notification.FLAG_NO_CLEAR;
        note.flags |= Notification.FLAG_ONGOING_EVENT;

        return note;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // If user changed the show notification setting then update UI
        if (key.equals(AppRater.app.getString(R.string.show_service_notification_pref_key))) {
            NotificationManager mngr = (NotificationManager) AppRater.app.getSystemService(Context.NOTIFICATION_SERVICE);
            // Id 4 matches the service's startForeground id, so this replaces the foreground
            // notification rather than adding a second one.
            mngr.notify(4, buildNotification());
        }
    }

    private boolean isStatusVisible() {
        return AppRater.app.getPrefs().getBoolean(AppRater.app.getString(R.string.show_service_notification_pref_key), true);
    }

    private PendingIntent createContentIntent() {
        Intent intent = new Intent(AppRater.app, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code 0 with FLAG_CANCEL_CURRENT cancels the previous pending intent and makes a
        // new one on each build. The flags bring an existing MainActivity to the top instead of
        // stacking another.
        return PendingIntent.getActivity(AppRater.app, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private void updateStatusDisplay() {
        int statusText;
        final boolean isLollipop = VersionCheck.isAtLeastLollipop();

        // NOT_REGISTERED and any state not listed share the default branch. Every branch except
        // READY uses the failed color and offline text, and they differ only in icon.
        switch (registrationState) {
            case READY:
                iconRes = isLollipop ? R.drawable.ic_notification_user_registered_lollipop
                        : R.drawable.ic_notification_user_registered;
                statusText = R.string.notification_status_online;
                colorRes = R.color.user_ready;
                break;

            case NOT_REGISTERED:
                // Fall through
            default:
                iconRes = isLollipop ? R.drawable.ic_notification_user_not_registered_lollipop
                        : R.drawable.ic_notification_user_not_registered;
                colorRes = R.color.user_failed;
                statusText = R.string.notification_status_offline;
                break;

            case FAILED:
                iconRes = isLollipop ? R.drawable.ic_notification_user_failed_lollipop
                        : R.drawable.ic_notification_user_failed;
                colorRes = R.color.user_failed;
                statusText = R.string.notification_status_offline;
                break;

            case REGISTERING:
                iconRes = isLollipop ? R.drawable.ic_notification_user_registering_lollipop
                        : R.drawable.ic_notification_user_registering;
                colorRes = R.color.user_failed;
                statusText = R.string.notification_status_offline;
                break;

            case DISCONNECTED:
                iconRes = !isLollipop ? R.drawable.ic_notification_user_failed
                        : R.drawable.ic_notification_user_failed_lollipop;
                colorRes = R.color.user_failed;
                statusText = R.string.notification_status_offline;
                break;
        }

        // The account name is the format argument. For example, READY with an account named office
        // yields the online string with office filled in, unless hasAccount then replaces it.
        contentText = AppRater.app.getString(statusText, accountName);

        // If there is no account configured then use a different message
        contentText = hasAccount ? contentText : AppRater.app.getString(R.string.notification_user_no_account);
    }

    public static UserNotification getInstance() {
        return instance;
    }
}
