/*
 * Static helpers that all use the ValnorelApp instance captured when the class loads. They decide
 * whether a call may be placed and show toasts. They also run the quit sequence: exitApp sends the
 * start-quit broadcast, which first calls prepareForQuit, then stops the call manager and resets
 * app flags. The rest look up account ids from the core settings or AccountDatabase, reshape
 * number and setting strings, and send analytics hits only while the analytics preference allows
 * it.
 */
package valnorel;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.voxsun.www.R;
import com.valnorel.android.phone.PollEventsService;
import com.valnorel.android.phone.ValnorelApp;
import com.valnorel.android.ui.MainActivity;

import java.util.List;
import java.util.Random;

public final class AppUtils {

    /**
     * Read once at class initialization, so ValnorelApp.getInstance() must already return the
     * application before any AppUtils member is first used.
     */
    private static final ValnorelApp app = ValnorelApp.getInstance();

    private AppUtils() {
        // EMPTY
    }

    /**
     * Removes whitespace, dots, hyphens, slashes and round, square and curly brackets only when
     * the strip preference (default false) is on and the number has no ASCII letter. A number with
     * letters comes back unchanged, and "(555) 123-4567" becomes "5551234567". number must not be
     * null.
     */
    public static String stripFormatting(String number) {

        boolean isStripEnabled = app.getPrefs().getBoolean(
                app.getApplicationContext().getText(R.string.pref_key_strip_chars).toString(), false);

        if (!number.matches(".*[a-zA-Z]+.*") && isStripEnabled)
            number = number.replaceAll("(\\s|\\.|\\-|\\(|\\)|\\[|\\]|\\{|\\}|\\/)+", "");

        return number;
    }

    /**
     * Checks the core state and returns "true" if the device is ready to place a call.
     * If appropriate, a toast is shown.
     *
     * @param showToast whether to show a toast when there is no account or a call is active
     * @return true if a call can be placed
     */
    public static boolean canDial(boolean showToast) {
        AccountDatabase accountDatabase = AccountDatabase.getInstance();
        // Refusals are checked in a fixed order: first no configured account, then a network type
        // the call manager disallows, then a call already in progress.
        if (accountDatabase.countAccounts() == 0) {
            if (showToast) {
                ToastUtils.showAppToast(R.string.toast_no_account_to_dial);
            }
            return false;
        }
        else if (!app.callManager.isNetworkAllowed()) {
            // This refusal shows its toast whatever showToast says.
            ToastUtils.showAppToast(R.string.wrong_wireless_network_type);
            return false;
        }
        else if (FeatureFlags.isCallWaitingEnabled()
                || FeatureFlags.isMultipleCallsEnabled()
                || app.core.getState().equals(AccountState.IDLE)) {
            return true;
        }
        else {
            if (showToast) {
                ToastUtils.showAppToast(R.string.toast_has_active_call);
            }
            return false;
        }
    }

    public static void showToast(int id) {
        Toast.makeText(app.getApplicationContext(), app.getString(id), Toast.LENGTH_SHORT).show();
    }

    public static void showToast(String message) {
        Toast.makeText(app.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    public static void showLongToast(int id) {
        Toast.makeText(app.getApplicationContext(), app.getString(id),
                Toast.LENGTH_LONG).show();
    }

    /**
     * A null msg falls back to the generic QR parse error text. A non-null logError is written
     * through Log2 under tag before the long toast appears.
     */
    public static void showQrParseError(String tag, String msg, String logError) {

        if(msg == null){
            msg = app.getString(R.string.toast_qr_general_parse_error);
        }

        if(logError != null){
            Log2.log(tag, logError);
        }

        Toast.makeText(app, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * The flag is kept as a string constant in AccountDatabase. Boolean.parseBoolean gives false
     * for null or any text other than "true" (case ignored), so an unset flag reads as not
     * running.
     */
    public static boolean isValnorelRunning() {
        return Boolean.parseBoolean(AccountDatabase.getInstance().getConstantValue(
                "com.voxsun.www.common.model.constant.key.IS_VALNOREL_RUNNING"));
    }

    public static void setValnorelRunning(boolean isValnorelRunning) {
        AccountDatabase.getInstance().setConstantValue("com.voxsun.www.common.model.constant.key.IS_VALNOREL_RUNNING",
            Boolean.toString(isValnorelRunning));
    }

    /**
     * SINGLE_TOP with CLEAR_TOP reuses an existing MainActivity and finishes the activities above
     * it, instead of stacking a new copy.
     */
    public static Intent createMainIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Valid means non-null, non-empty and not exactly one of the strings "-1", "-2" or "-3".
     */
    public static boolean isValidValue(CharSequence value)
    {
        return (!TextUtils.isEmpty(value))
                && (!value.equals(String.valueOf(-2)))
                && (!value.equals(String.valueOf(-1)))
                && (!value.equals(String.valueOf(-3)));
    }


    public static void sendStopQuitBroadcast(Context context) {
        Intent intent = new Intent();
        intent.setAction("com.valnorel.android.phone.STOP_QUIT_VALNOREL");
        // Addressed to the app: its receiver is in the manifest, which gets no implicit broadcast.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Exits only when CallManager reports no active or held call. Otherwise it just shows a short
     * toast and changes nothing.
     */
    public static void exitApp() {
        Context context = app.getApplicationContext();

        if (!CallManager.getInstance().hasActiveOrHeldCall()) {
            // The start-quit broadcast, and through it prepareForQuit, goes out before the call
            // manager is stopped and the flags below are reset.
            sendStartQuitBroadcast();

            app.setForegroundState(false);
            app.callManager.stop();
            NotificationManagerCompat.from(app).cancel(123);
            NotificationManagerCompat.from(app).cancel(789);
            // Sets push, the gold flag, notifications and Wi-Fi-only to these fixed values, and
            // arms the update dialog to show again.
            app.setPushEnabled(false);
            app.setValnorelGoldFlag(false);
            app.setNotificationsEnabled(true);
            app.setWifiOnly(false);
            UpdateDialog.setShouldShowUpdate(true);
            Intent intent = new Intent(ExitIntent.getExitAction());
            app.sendBroadcast(intent);
        } else {
            Toast.makeText(context, context.getString(R.string.toast_cannot_exit), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs prepareForQuit first, then sends the start-quit action only to this app's own package.
     */
    public static void sendStartQuitBroadcast() {
        prepareForQuit();

        Intent intent = new Intent();
        intent.setAction("com.valnorel.android.phone.START_QUIT_VALNOREL");
        intent.setPackage(app.getPackageName());
        app.getApplicationContext().sendBroadcast(intent);
    }

    public static void prepareForQuit() {
        NotificationHelper.getInstance().updateRegisteredNotification(true);
        app.wrapper.setInitialized(false);
    }

    /**
     * Returns 0 when no core settings are loaded.
     */
    public static int getCurrentAccountId() {
        Account account = ValnorelApp.getInstance().getCoreSettings();
        return (account != null) ? account.getRegisteredUser().getAccountId() : 0;
    }

    /**
     * Returns -1 when there are no core settings or no SIP account. Otherwise it returns the
     * current account if that is SIP, else the first active SIP account AccountDatabase returns.
     */
    public static int getSipAccountId() {
        Account account = ValnorelApp.getInstance().getCoreSettings();
        if (account == null) {
            return -1;
        }

        RegisteredUser user = account.getRegisteredUser();
        if (user.getAccount().getType().equals(Protocol.PROTO_SIP)) {
            return user.getAccountId();
        } else {
            // If currently selected account is not SIP, find first active SIP.
            List<AccountConfig> accounts = AccountDatabase.getInstance().queryAccounts(
                    "is_active = '1' AND type = '" + Protocol.PROTO_SIP.toString() + "'");
            return (accounts.isEmpty()) ? -1 : accounts.get(0).getAccountId();
        }
    }

    /**
     * Starts PollEventsService only when its isRunning flag is false.
     */
    public static void startPollService() {
        Context context = app.getApplicationContext();
        if (!PollEventsService.isRunning()) {
            context.startService(new Intent(context, PollEventsService.class));
        }
    }

    /**
     * Expects the resource to hold at least eight digits in year, month, day order, otherwise
     * substring throws. "YYYYMMDD" is rearranged to "DD.MM.YYYY".
     */
    public static String getExpireDateString() {
        String date = app.getResources().getString(R.string.time_limited_version_expire_date);

        String year = date.substring(0, 4);
        String month = date.substring(4, 6);
        String day = date.substring(6, 8);

        date = day + "." + month + "." + year;

        return date;
    }

    /**
     * nextInt(1000000) yields 0 to 999999, so the id lies between 10000 and 1009999 inclusive.
     */
    public static int generateRandomId() {
        // Random id starting at 10000
        return 10000 + new Random().nextInt(1000000);
    }

    /**
     * The analytics preference falls back to the use_google_analytics resource boolean when it was
     * never set; with it off nothing is sent.
     */
    public static void sendEvent(String category, String action, String label) {
        if (app.getPrefs().getBoolean(
                app.getString(R.string.pref_key_use_google_analytics),
                app.getResources().getBoolean(R.bool.use_google_analytics))) {
            app.getTracker(ValnorelApp.TrackerType.APP_TRACKER).send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setLabel(label)
                    .build());
        }
    }

    /**
     * Uses the same preference gate as sendEvent. loadTime becomes the timing value, callSetup its
     * variable and callSetupDetails its label.
     */
    public static void sendTiming(String category, long loadTime, String callSetup, String callSetupDetails) {
        if (app.getPrefs().getBoolean(
                app.getString(R.string.pref_key_use_google_analytics),
                app.getResources().getBoolean(R.bool.use_google_analytics))) {
            app.getTracker(ValnorelApp.TrackerType.APP_TRACKER).send(new HitBuilders.TimingBuilder()
                    .setCategory(category)
                    .setValue(loadTime)
                    .setVariable(callSetup)
                    .setLabel(callSetupDetails)
                    .build());
        }
    }

    /**
     * secs is divided by 1000 with integer division: "30000" gives "30", while "20999" gives 20
     * and so returns the default period resource. A null or non-numeric string throws
     * NumberFormatException.
     */
    public static String getStunRefreshPeriod(String secs) {

        long seconds = Long.valueOf(secs) / 1000;

        if (seconds <= 20) {
            return String.valueOf(ValnorelApp.getContext().getResources().getInteger(R.integer.stun_refresh_period_default));
        }

        return String.valueOf(seconds);
    }

    /**
     * Does nothing unless PollEventsService is running. For every stored account the core knows,
     * it reloads the codec list from the database and pushes it to the registered user. SIP
     * accounts also get telephone events enabled.
     */
    public static void refreshAccounts() {
        if (PollEventsService.isRunning()) {
            AccountDatabase database = AccountDatabase.getInstance();
            ValnorelApp coreApplication = ValnorelApp.getInstance();

            List<AccountConfig> accountConfigList = database.getAccountList();
            for (AccountConfig accountConfig : accountConfigList) {

                RegisteredUser registeredUser = coreApplication.core.findInfoByAccountId(accountConfig.getAccountId());

                if (registeredUser != null) {
                    try {
                        List<Codec> codecs = database.getAllCodecsForAccount(accountConfig.getAccountId());
                        if (codecs != null) {
                            accountConfig.setCodecList(codecs);
                            registeredUser.refreshCodecs(accountConfig);
                            if (accountConfig.getType().equals(Protocol.PROTO_SIP)) {
                                registeredUser.enableTelEvent();
                            }
                        }
                    } catch (ServiceException e) {
                        // The failure is logged and the loop moves on to the next account.
                        logException("PhoneUtils", e);
                    }
                }
            }
        }
    }

    /**
     * Logs whether the poll service is active, then the message, or e.toString() when the message
     * is null. Finally it hands e to the app's uncaught exception handler on the current thread,
     * when one is set.
     */
    public static void logException(String tag, Exception e) {
        String msg = e.getMessage();
        Log2.log(tag, "PollEventsService running - " + VoipContext.getInstance().isPollServiceActive());

        if (msg == null) {
            Log2.log(tag, e.toString());
        } else {
            Log2.log(tag, msg);
        }

        Thread.UncaughtExceptionHandler handler = app.getUncaughtExceptionHandler();
        if (handler != null) {
            handler.uncaughtException(Thread.currentThread(), e);
        }
    }

}
