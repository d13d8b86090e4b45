package valnorel;

import android.content.Context;
import android.net.Uri;
import android.os.PowerManager;

import com.valnorel.android.phone.ValnorelApp;

/**
 * A registry account made from a stored config. It runs the config through a RegisteredUser and
 * holds the account's ringtone. While the account is registered, wake-up alarms on the engine's
 * WakeupTimer let the poll loop refresh the registration, send keep-alives and retry a failed
 * registration while the device sleeps: each alarm holds the CPU awake for a few seconds.
 */
public class UserAccount extends Account {

    /**
     * How long a wake-up keeps the CPU running, in milliseconds.
     */
    private static final long WAKE_TIME = 5000;

    /**
     * The one pending retry wake-up; a newer retry replaces it.
     */
    private static WakeupTimer retryTimer;
    private static Runnable retryWakeup;

    private String ringtoneUrl;

    private WakeupTimer timer;
    private final Runnable refreshWakeup = new WakeupTask("refresh");
    private final Runnable keepAliveWakeup = new WakeupTask("keep-alive");

    public UserAccount(VoipContext engine, AccountConfig config) {
        super(new RegisteredUser(engine, config));
        this.ringtoneUrl = config.getRingtoneUrl();
    }

    public void setRingtoneUrl(String ringtoneUrl) {
        this.ringtoneUrl = ringtoneUrl;
    }

    /**
     * The account's own ringtone, or null to ring with the default one.
     */
    public Uri getRingtoneUri() {
        return ringtoneUrl != null ? Uri.parse(ringtoneUrl) : null;
    }

    /**
     * Wakes the device once per registration period of the account, so the registration is
     * renewed in time. Any earlier refresh wake-up of this account is replaced.
     */
    public synchronized void update(WakeupTimer timer) {
        cancelWakeup(refreshWakeup);
        this.timer = timer;
        int seconds = toSeconds(getRegisteredUser().getAccount().getRegistrationExpiryTime());
        if (seconds > 0) {
            timer.schedule(seconds * 1000, refreshWakeup);
        }
    }

    /**
     * For an account that keeps its connection alive at its own interval (USE_CUSTOM), wakes the
     * device at that interval. Other modes leave keep-alives to the engine.
     */
    private synchronized void scheduleKeepAlive(AccountBase config, WakeupTimer timer) {
        cancelWakeup(keepAliveWakeup);
        this.timer = timer;
        if (KeepAliveMode.USE_CUSTOM.toString().equals(config.getKeepAliveType())) {
            int seconds = toSeconds(config.getKeepAliveTimeOut());
            if (seconds > 0) {
                timer.schedule(seconds * 1000, keepAliveWakeup);
            }
        }
    }

    private synchronized void cancelWakeups() {
        cancelWakeup(refreshWakeup);
        cancelWakeup(keepAliveWakeup);
    }

    private void cancelWakeup(Runnable wakeup) {
        if (timer != null) {
            timer.cancel(wakeup);
        }
    }

    /**
     * The account of the config is registered: its keep-alive wake-up is set up, and a pending
     * retry wake-up is no longer needed.
     */
    public static void show(AccountConfig config, WakeupTimer timer) {
        hideRetrying();
        for (Account account : AccountRegistry.getInstance().getAccounts()) {
            if (account instanceof UserAccount
                    && account.getRegisteredUser().getAccountId() == config.getAccountId()) {
                ((UserAccount) account).scheduleKeepAlive(config, timer);
            }
        }
    }

    /**
     * Drops the wake-ups of every account that is no longer registered.
     */
    public static void refreshAll() {
        for (Account account : AccountRegistry.getInstance().getAccounts()) {
            if (account instanceof UserAccount
                    && account.getRegisteredUser().getStatus() != RegistrationState.READY) {
                ((UserAccount) account).cancelWakeups();
            }
        }
    }

    /**
     * The engine retries a registration in the given number of seconds: the device is woken once
     * then. A newer retry replaces the pending one.
     */
    public static synchronized void showRetrying(int seconds, final WakeupTimer timer) {
        hideRetrying();
        retryTimer = timer;
        retryWakeup = new WakeupTask("retry") {
            @Override
            public void run() {
                // One-shot: the timer repeats entries, so the entry removes itself.
                timer.cancel(this);
                super.run();
            }
        };
        timer.schedule(seconds * 1000, retryWakeup);
    }

    public static synchronized void hideRetrying() {
        if (retryTimer != null && retryWakeup != null) {
            retryTimer.cancel(retryWakeup);
        }
        retryTimer = null;
        retryWakeup = null;
    }

    /**
     * Whole seconds from a stored setting; a missing or malformed value gives 0.
     */
    private static int toSeconds(String value) {
        try {
            return value != null ? Integer.parseInt(value.trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Keeps the CPU awake for WAKE_TIME, long enough for the poll loop to let the engine do the
     * work that fell due.
     */
    private static class WakeupTask implements Runnable {
        private final String reason;

        WakeupTask(String reason) {
            this.reason = reason;
        }

        @Override
        public void run() {
            Log2.log("UserAccount", "wake-up for " + reason);
            Context context = ValnorelApp.getContext();
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "valnorel:account")
                        .acquire(WAKE_TIME);
            }
        }
    }
}
