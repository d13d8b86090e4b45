/*
 * Application subclass that sets the process up once in onCreate and then serves as a shared
 * holder of settings and runtime flags for the rest of the app. onCreate installs a crash handler
 * that posts reports over HTTP, picks a file or logcat logger, builds the working directories,
 * loads preference defaults, registers a handler for event 101 and initializes many singletons,
 * exiting the process if the account library cannot load. setForegroundState later switches the
 * broadcast receivers, the Wi-Fi lock and the screen receiver on or off together as the app moves
 * between foreground and background. Purchase flags persist in the default SharedPreferences,
 * while the other flags live only in fields. The constructor stores the instance statically, so
 * getInstance and getContext work once the platform has created the Application.
 */
package com.valnorel.android.phone;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.voxsun.www.R;
import com.valnorel.android.push.RegistrationIntentService;
import com.valnorel.android.ui.ValnorelWidgetProvider;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import okhttp3.FormBody;
import okhttp3.Response;

import valnorel.AccountCache;
import valnorel.AccountDatabase;
import valnorel.AccountManager;
import valnorel.AccountRegistry;
import valnorel.AccountWidget;
import valnorel.Account;
import valnorel.ActivityLookup;
import valnorel.AppInitializer;
import valnorel.AppUtils;
import valnorel.BackgroundTask;
import valnorel.CallEventListener;
import valnorel.CallManager;
import valnorel.CallStateListener;
import valnorel.ContactResolver;
import valnorel.Conversation;
import valnorel.CrashHandler;
import valnorel.DeviceInfo2;
import valnorel.DraftCache;
import valnorel.FeatureFlags;
import valnorel.FileLogger;
import valnorel.FontOverrider;
import valnorel.ForegroundTask;
import valnorel.HandlerRegistry;
import valnorel.HttpHelper;
import valnorel.IntHolder;
import valnorel.LicenseFactory;
import valnorel.Log2;
import valnorel.LogFileManager;
import valnorel.LogcatLogger;
import valnorel.Logger;
import valnorel.LoggerException;
import valnorel.NetworkMonitor;
import valnorel.NotificationHelper;
import valnorel.PhoneState;
import valnorel.PreferenceColorResolver;
import valnorel.PresenceWatcherManager;
import valnorel.RegisteredUser;
import valnorel.ReportDataCollector;
import valnorel.RequestManager;
import valnorel.ServiceException;
import valnorel.ThemeColorResolver;
import valnorel.ToastUtils;
import valnorel.VoipContext;

public class ValnorelApp extends Application {

    /**
     * Read from a resource at the start of onCreate; it stays 0 until then.
     */
    private static int debugLevel;

    /**
     * Assigned in the constructor, so getContext throws a NullPointerException if it is called
     * before the platform creates the Application.
     */
    private static ValnorelApp instance;

    public String versionName;

    public int versionCode;

    public String appId;

    /**
     * The CrashHandler built in onCreate, which receives the previous default handler and is then
     * made the process-wide default.
     */
    private Thread.UncaughtExceptionHandler uncaughtExceptionHandler;

    private final static boolean DBG = getDebugLevel() >= 1;

    private final static boolean verboseLogging = getDebugLevel() >= 2;

    public Logger logger;

    private LogFileManager libraryLogger;

    private boolean recordingEnabled;

    /**
     * Assigned in onCreate from PresenceWatcherManager; static, so it outlives any single
     * reference to the instance.
     */
    private static CallEventListener appSession = null;

    public RequestManager billing;

    /**
     * Built in onCreate; setCallReceiverEnabled passes it to the PackageManager, so that method
     * must not run before onCreate.
     */
    private ComponentName outgoingCallComponent;

    private CallStateListener pollService;

    /**
     * Built in onCreate and used only by setConnectivityReceiverEnabled, under the same ordering
     * rule as outgoingCallComponent.
     */
    private ComponentName connectivityComponent;

    public AccountManager wrapper;

    public AccountDatabase settings;

    private final IntHolder eventBus = new IntHolder();

    /**
     * Registered at runtime only while the app is in the foreground. screenReceiverRegistered
     * guards both directions, because Android throws IllegalArgumentException when a receiver that
     * is not registered is unregistered.
     */
    private final BroadcastReceiver screenReceiver = new ScreenStateReceiver();

    /**
     * Empty until onCreate sets it to the files directory path plus a suffix from resources;
     * createDirectories relies on it being set first.
     */
    public String homeFolder = "";

    private SharedPreferences prefs;

    public AccountRegistry core = AccountRegistry.getInstance();

    private DeviceInfo2 telephonyInfo;

    private boolean callLogReadable;
    public boolean configChanged = false;

    private Map<String, String> customHeaders;

    PhoneState state = PhoneState.IDLE;

    private boolean started = false;

    private boolean wifiOnly = false;

    private boolean pushEnabled = false;

    private boolean screenReceiverRegistered = false;

    public NetworkMonitor callManager;

    /**
     * Returned as is by getActiveCallIds, so every caller reads and changes this same set.
     */
    private Set<Long> activeCallIds = new HashSet<Long>();

    private boolean notificationsEnabled = true;

    private boolean vibrateEnabled = true;

    /**
     * Filled lazily by getTracker, with at most one Tracker per TrackerType.
     */
    private HashMap<TrackerType, Tracker> trackers = new HashMap<TrackerType, Tracker>();

    /**
     * Runtime-only override: isValnorelGoldPurchased returns true when this is set, whatever the
     * stored preference holds.
     */
    private boolean valnorelGoldFlag = false;

    /**
     * Keys for getTracker; each type gets its own Tracker, but all of them are built from the same
     * R.xml.analytics configuration.
     */
    public static enum TrackerType {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }

    public ValnorelApp() {
        instance = this;
    }

    public boolean isStarted() {
        return started;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public Thread.UncaughtExceptionHandler getUncaughtExceptionHandler() {
        return uncaughtExceptionHandler;
    }

    @Override
    public void onCreate() {
        // Read first so that code running later in onCreate sees the configured level.
        debugLevel = getResources().getInteger(R.integer.debug_level);

        boolean logEnabled = getResources().getBoolean(
                R.bool.enable_log_to_file);

        // Must be set before createDirectories, which creates this folder.
        homeFolder = getFilesDir().getPath()
                + getResources().getString(R.string.home_folder);
        appId = ActivityLookup.getAppId(this);
        telephonyInfo = DeviceInfo2.createForDevice(this);

        // The device id and session tag are collected here so the crash handler can attach them to
        // its reports.
        ReportDataCollector.ReportInfo rInfo = new ReportDataCollector.ReportInfo();
        rInfo.appState = telephonyInfo.getDeviceId();
        rInfo.sessionTag = ActivityLookup.getSessionTag(this);
        uncaughtExceptionHandler = new CrashHandler(this,
                Thread.getDefaultUncaughtExceptionHandler(), rInfo,
                new ReportSender());

        // Installed before super.onCreate and before the rest of setup, so an exception thrown
        // later in onCreate still reaches the crash handler.
        Thread.setDefaultUncaughtExceptionHandler(uncaughtExceptionHandler);

        super.onCreate();

        // If the chosen logger throws LoggerException, only a logcat line is written and logger
        // stays null.
        try {
            if (logEnabled) {
                logger = new FileLogger(this);
            } else {
                logger = new LogcatLogger();
            }
        } catch (LoggerException e) {
            Log.d("ValnorelApp", "onCreate: Cannot create logger");
        }

        if (getResources().getBoolean(R.bool.enable_library_logger_to_file)) {
            try {
                libraryLogger = new LogFileManager();
            } catch (LoggerException e) {
                Log2.log("ValnorelApp", "Failed to create library logger " + e.getMessage());
            }
        }

        if (getResources().getBoolean(R.bool.use_custom_font)) {
            FontOverrider.setDefaultFont(this, "SANS_SERIF",  "custom_font.ttf");
        }

        if (getResources().getBoolean(R.bool.enable_user_binding_param)) {
            startRegistrationService();
        }

        settings = AccountDatabase.getInstance();

        AccountCache.init(getContentResolver());

        outgoingCallComponent = new ComponentName(getPackageName(),
                NewOutgoingCallReceiver.class.getCanonicalName());
        connectivityComponent = new ComponentName(getPackageName(),
                ConnectivityReceiver.class.getCanonicalName());
        try {
            // On NameNotFoundException versionName stays null and versionCode stays 0; the package
            // info is queried twice, once for each field.
            versionName = getApplicationContext().getPackageManager()
                    .getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
            versionCode = getApplicationContext().getPackageManager()
                    .getPackageInfo(getApplicationContext().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log2.log("ValnorelApp", e.getMessage());
        }

        // create working directories
        createDirectories();

        // Later steps and every purchase getter except isValnorelGoldPurchased read prefs, so it
        // must be assigned first. Those getters throw a NullPointerException if called before this
        // point.
        prefs = initPreferences();

        // disable Google Analytics if the preference is turned off
        boolean optOut = !prefs.getBoolean(
                getText(R.string.pref_key_use_google_analytics).toString(), true);
        GoogleAnalytics.getInstance(this).setAppOptOut(optOut);

        // 101: user state changed event
        final AppHandler handler = new AppHandler(this);
        // AppHandler is created with the no-argument Handler constructor, so it binds to the
        // Looper of the thread running onCreate and handles event 101 there.
        HandlerRegistry.getInstance().addRegistration(
                new HandlerRegistry.Registration(101, handler));

        callManager = new NetworkMonitor(this);

        // If the native library fails to link or its static initialization fails,
        // exitOnLibraryError shows a message and ends the process instead of continuing without
        // wrapper.
        try {
            wrapper = AccountManager.getInstance();
        } catch (UnsatisfiedLinkError ule) {
            exitOnLibraryError();
        } catch (ExceptionInInitializerError eiee) {
            exitOnLibraryError();
        }

        NotificationHelper.init(this);
        appSession = PresenceWatcherManager.getInstance();
        ContactResolver.init(this);
        DraftCache.init(this);
        Conversation.init(this);
        AppInitializer.init(this);

        checkCallLogPermission();

        billing = RequestManager.getInstance();

        // The widget component is only ever disabled here; nothing in this class enables it again.
        if (!getResources().getBoolean(R.bool.enable_valnorel_widget)) {
            setWidgetEnabledState(false);
        }

        // obtain the default Bluetooth adapter early on API 15 and below
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            BluetoothAdapter.getDefaultAdapter();
        }

        // Both resolvers receive getContext(), which works here because the constructor has
        // already set instance.
        ThemeColorResolver.getInstance().initialize(getContext());
        PreferenceColorResolver.getInstance().initialize(getContext());

        if (FeatureFlags.getInstance().isLicenseCheckEnabled()) {
            LicenseFactory.createLicenseChecker().start2();
        }
    }

    /**
     * Returns the active account held by the AccountRegistry, not the AccountDatabase stored in
     * settings.
     */
    public Account getCoreSettings() {
        return core.getActiveAccount();
    }

    public SharedPreferences getPrefs() {
        return prefs;
    }

    public boolean isRecordingEnabled() {
        return recordingEnabled;
    }

    public void setRecordingEnabled(boolean recordingEnabled) {
        this.recordingEnabled = recordingEnabled;
    }

    /**
     * apply writes to disk in the background, but the new value is visible at once to later reads
     * through prefs.
     */
    public void setPurchaseAvailable(boolean available) {
        SharedPreferences.Editor e = this.prefs.edit();
        e.putBoolean("purchase_available", available);
        e.apply();
    }

    public LogFileManager getLibraryLogger() {
        return libraryLogger;
    }

    /**
     * Returns false when the key has never been written.
     */
    public boolean isG729Purchased() {
        boolean b = this.prefs.getBoolean("g729_purchased", false);

        if (DBG) {
            Log2.log("ValnorelApp", " - isG729Purchased : b = " + b);
        }

        return b;
    }

    public void setG729Purchased(boolean isPurchased) {
        if (DBG) {
            Log2.log("ValnorelApp", " - setG729Purchased : isPurchased = " + isPurchased);
        }

        SharedPreferences.Editor e = this.prefs.edit();
        e.putBoolean("g729_purchased", isPurchased);
        e.apply();
    }

    public boolean isH264Purchased() {
        boolean b = this.prefs.getBoolean("h264_purchased", false);

        if (DBG) {
            Log2.log("ValnorelApp", " - isH264Purchased : b = " + b);
        }

        return b;
    }

    public void setH264Purchased(boolean isPurchased) {
        if (DBG) {
            Log2.log("ValnorelApp", " - setH264Purchased : isPurchased = " + isPurchased);
        }

        SharedPreferences.Editor e = this.prefs.edit();
        e.putBoolean("h264_purchased", isPurchased);
        e.apply();
    }

    public boolean isValnorelGoldPurchased() {

        // Example: stored value false with valnorelGoldFlag true gives true; stored true gives
        // true whatever the flag holds.
        boolean b = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
                "valnorel_gold_purchased", false);

        if (DBG) {
            Log2.log("ValnorelApp", " - isValnorelGoldPurchased : b = " + b);
        }

        return b || valnorelGoldFlag;
    }

    public void setValnorelGoldPurchased(boolean isPurchased) {
        if (DBG) {
            Log2.log("ValnorelApp", " - setValnorelGoldPurchased : isPurchased = " + isPurchased);
        }
        SharedPreferences.Editor e = this.prefs.edit();
        e.putBoolean("valnorel_gold_purchased", isPurchased);
        e.apply();
    }

    /**
     * The running flag is set first because the branch below reads it back through AppUtils. The
     * foreground branch posts ForegroundTask, enables the connectivity and outgoing-call
     * receivers, takes the Wi-Fi lock and registers the screen receiver. The background branch
     * undoes each of these after the optional pause, and both branches end by clearing
     * configChanged.
     */
    public void setForegroundState(boolean valnorelRunning) {
        AppUtils.setValnorelRunning(valnorelRunning);

        if (AppUtils.isValnorelRunning()) {
            new Handler(Looper.getMainLooper()).post(new ForegroundTask(this));
            setConnectivityReceiverEnabled(true);
            callManager.acquireWifiLock();
            registerScreenReceiver();
            setCallReceiverEnabled(true);
        } else {
            // Background tasks are paused only when this feature flag is on; otherwise the VoIP
            // context keeps running while in the background.
            if (FeatureFlags.isPauseOnBackgroundEnabled()) {
                stopBackgroundTasks();
            }

            new Handler(Looper.getMainLooper()).post(new BackgroundTask(this));
            callManager.releaseWifiLock();
            setConnectivityReceiverEnabled(false);
            unregisterScreenReceiver();
            setCallReceiverEnabled(false);
        }
        //reset
        configChanged = false;
    }

    /**
     * Pauses the shared VoipContext; a ServiceException is swallowed, so callers cannot tell
     * whether the pause worked.
     */
    public void stopBackgroundTasks() {
        VoipContext context = VoipContext.getInstance();
        try {
            context.onPause();
        } catch (ServiceException e) {
        }
    }

    public DeviceInfo2 getTelephonyInfo() {
        return telephonyInfo;
    }

    /**
     * Calls startDebugLog on the shared VoipContext and, as in stopBackgroundTasks, ignores a
     * ServiceException.
     */
    public void startBackgroundTasks() {
        VoipContext context = VoipContext.getInstance();
        try {
            context.startDebugLog();
        } catch (ServiceException e) {
        }
    }

    public boolean isCallLogReadable() {
        return callLogReadable;
    }

    public boolean isPushEnabled() {
        return pushEnabled;
    }

    public void setPushEnabled(boolean pushEnabled) {
        this.pushEnabled = pushEnabled;
    }

    public void setValnorelGoldFlag(boolean valnorelGold) {
        this.valnorelGoldFlag = valnorelGold;
    }

    public boolean isNotificationsEnabled() {
        return notificationsEnabled;
    }

    public void setNotificationsEnabled(boolean notificationsEnabled) {
        this.notificationsEnabled = notificationsEnabled;
    }

    public boolean isVibrateEnabled() {
        return vibrateEnabled;
    }

    public void setVibrateEnabled(boolean vibrateEnabled) {
        this.vibrateEnabled = vibrateEnabled;
    }

    /**
     * synchronized so that two threads asking for the same type at once cannot create and store
     * two different trackers.
     */
    public synchronized Tracker getTracker(TrackerType trackerType) {
        if (!trackers.containsKey(trackerType)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker tracker = analytics.newTracker(R.xml.analytics);
            trackers.put(trackerType, tracker);
        }
        return trackers.get(trackerType);
    }

    public CallEventListener getAppSession() {
        return appSession;
    }

    public boolean isWifiOnly() {
        return wifiOnly;
    }

    public void setWifiOnly(boolean wifiOnly) {
        this.wifiOnly = wifiOnly;
    }

    public Set<Long> getActiveCallIds() {

        return activeCallIds;
    }

    public IntHolder getEventBus() {
        return eventBus;
    }

    /**
     * Created on first use, so callers always get a non-null map, and all of them share and change
     * the same instance.
     */
    public Map<String, String> getCustomHeaders() {
        if (customHeaders == null) {
            customHeaders = new HashMap<String, String>();
        }
        return customHeaders;
    }

    public void resetStarted() {
        this.setStarted(false);
    }

    /**
     * Initialize preferences.
     */
    private SharedPreferences initPreferences() {
        // With readAgain set to true the defaults are read on every launch, but keys that already
        // hold a value keep it.
        PreferenceManager.setDefaultValues(this, R.xml.audio_preferences, true);
        PreferenceManager.setDefaultValues(this, R.xml.advanced_preferences, true);
        PreferenceManager.setDefaultValues(this, R.xml.connectivity_preference, true);
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    /**
     * mkdir creates one level only, so the base path has to exist before the subfolders below it
     * can be made. Folders that already exist are skipped.
     */
    private void createDirectories() {
        File mainDir = new File(FeatureFlags.getBasePath());

        if (!mainDir.isDirectory()) {
            mainDir.mkdir();
        }

        File appHomeDir = new File(homeFolder);

        if (!appHomeDir.isDirectory()) {
            appHomeDir.mkdir();
        }

        File callRecDir = new File(getCallRecordingsDir());

        if (!callRecDir.isDirectory()) {
            callRecDir.mkdir();
        }

        File dumpDir = new File(getDumpDir());

        if (!dumpDir.isDirectory()) {
            dumpDir.mkdir();
        }

        // Built inline from the base path, unlike the recordings and dump folders, which come from
        // static getters.
        File logDir = new File(FeatureFlags.getBasePath() + "log/");

        if (!logDir.isDirectory()) {
            logDir.mkdir();
        }
    }

    /**
     * The call log counts as readable only when the resource flag is on and the query returns a
     * cursor. Otherwise callLogReadable stays false, also when the phone refuses the query because
     * the call-log permission is not (yet) granted.
     */
    private void checkCallLogPermission() {
        // Reset first so that every failure path below leaves the flag false.
        callLogReadable = false;

        if (getResources().getBoolean(R.bool.read_call_log_permission)) {
            String[] projection = {
                android.provider.CallLog.Calls._ID
            };

            Cursor cursor = null;
            try {
                cursor = getContentResolver().query(
                        android.provider.CallLog.Calls.CONTENT_URI,
                        projection,
                        null,
                        null,
                        null);
            } catch (SecurityException e) {
                Log2.log("ValnorelApp", "The call log may not be read: " + e.getMessage());
            }

            // A null cursor, whether from the SecurityException path or from the provider itself,
            // leaves the flag false; a cursor that is found is closed straight away because only
            // its presence matters.
            if (cursor != null) {
                callLogReadable = true;
                cursor.close();
            }
        }
    }

    /**
     * A toast needs a Looper, so it is shown from a new thread that prepares and runs its own. The
     * calling thread sleeps 4000 ms to let the text appear and then ends the process with
     * System.exit(0), even if the sleep is interrupted.
     */
    private void exitOnLibraryError() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                ToastUtils.showToast(getApplicationContext(),
                        R.string.cannot_load_wrapper_lib_message);
                Looper.loop();
            }
        };
        thread.start();

        // Wait for the text to be shown before exiting.
        try {
            Thread.sleep(4000);
        } catch (InterruptedException ex) {
        }

        System.exit(0);
    }

    /**
     * DONT_KILL_APP lets the component state change without the running process being stopped.
     */
    private void setWidgetEnabledState(boolean enabled) {
        int state = (enabled)
                ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        ComponentName componentName =
                new ComponentName(getPackageName(), ValnorelWidgetProvider.class.getCanonicalName());
        getPackageManager().setComponentEnabledSetting(componentName, state,
                PackageManager.DONT_KILL_APP);
    }

    private void startRegistrationService() {
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }

    /**
     * A null user leaves the notification unchanged; an object that is not a RegisteredUser makes
     * the cast throw ClassCastException.
     */
    private void onUserStateChanged(Object data) {
        RegisteredUser user = (RegisteredUser) data;
        if (user != null) {
            NotificationHelper.getInstance().updateRegisteredNotification(true);
        }
    }

    public static void startPolling(ValnorelApp app) {
        app.startPollingInternal();
    }

    /**
     * One CallStateListener is created on first use and then reused by every later start and stop.
     */
    private void startPollingInternal() {
        if (pollService == null) {
            pollService = new CallStateListener(this);
        }
        pollService.startListening();
    }

    public static void stopPolling(ValnorelApp app) {
        app.stopPollingInternal();
    }

    /**
     * Calling stop before any start does nothing, because pollService is still null.
     */
    private void stopPollingInternal() {
        if (pollService != null) {
            pollService.stopListening();
        }
    }

    private void registerScreenReceiver() {
        if (!screenReceiverRegistered) {
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            intentFilter.addAction(Intent.ACTION_SCREEN_ON);
            registerReceiver(screenReceiver, intentFilter);
            screenReceiverRegistered = true;
        }
    }

    private void unregisterScreenReceiver() {
        if (screenReceiverRegistered) {
            unregisterReceiver(screenReceiver);
            screenReceiverRegistered = false;
        }
    }

    private void setCallReceiverEnabled(boolean enabled) {
        int state = (enabled)
                ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        getPackageManager()
                .setComponentEnabledSetting(outgoingCallComponent, state,
                        PackageManager.DONT_KILL_APP);
    }

    private void setConnectivityReceiverEnabled(boolean enabled) {
        int state = (enabled)
                ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        getPackageManager().setComponentEnabledSetting(connectivityComponent, state,
                PackageManager.DONT_KILL_APP);
    }

    public static Context getContext() {
        return instance.getApplicationContext();
    }

    public static ValnorelApp getInstance() {
        return instance;
    }

    public static int getDebugLevel() {
        return debugLevel;
    }

    /**
     * The returned path ends with a slash, so callers can append a file name directly; getDumpDir
     * follows the same rule.
     */
    public static String getCallRecordingsDir() {
        return FeatureFlags.getBasePath() + "CallRecordings/";
    }

    public static String getDumpDir() {
        return FeatureFlags.getBasePath() + "dump/";
    }

    /**
     * Holds the app only through a WeakReference, so its entry in the global HandlerRegistry does
     * not by itself keep the Application reachable.
     */
    static class AppHandler extends Handler {

        private WeakReference<ValnorelApp> appRef;

        public AppHandler(ValnorelApp app) {
            this.appRef = new WeakReference<ValnorelApp>(app);
        }

        @Override
        public void handleMessage(Message msg) {
            ValnorelApp app = appRef.get();
            if (DBG) {
                Log2.log("ValnorelApp", "InternalHandler handleMessage msg.what=" + msg.what);
            }
            // Only event 101 is handled: it updates the notification and then refreshes every
            // widget. Any other what value is logged when DBG is on and otherwise ignored.
            switch (msg.what) {
                case 101:
                    if (DBG) {
                        Log2.log("ValnorelApp", "Event.USER_STATE_CHANGED msg.obj=" + msg.obj);
                    }
                    app.onUserStateChanged(msg.obj);
                    AccountWidget.updateAllWidgets(app);
                    break;
            }
        }
    }

    /**
     * Sends the report as a single form field named report. It returns true only for a 2xx
     * response and returns false on an IOException.
     */
    static class ReportSender implements valnorel.ReportSender {
        @Override
        public boolean submitReport(String report) {
            boolean success = false;
            FormBody body = new FormBody.Builder()
                    .add("report", report)
                    .build();
            Response response = null;
            try {
                response = HttpHelper.post("https://crash-reports.example/report-forward/report_forward_json.php", body);
                success = response.isSuccessful();
            } catch (IOException e) {
            }
            return success;
        }
    }

    /**
     * Non-static inner class, so it reads the outer instance's prefs, resources and wrapper
     * directly.
     */
    class ScreenStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DBG) {
                Log2.log("ValnorelApp", " - onReceive: action=" + action);
            }
            // When the run-in-background preference is on, both screen events are ignored and
            // nothing is broadcast.
            if (getPrefs().getBoolean(getText(R.string.pref_key_run_in_background).toString(),
                    false)) {
                return;
            }
            // Screen off with no active or held call sends the quit broadcast; during a call
            // nothing is sent.
            if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                if (!CallManager.getInstance().hasActiveOrHeldCall()) {
                    AppUtils.sendStartQuitBroadcast();
                }
            } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                // Screen on acts only when both the resource flag is set and the app is marked as
                // running: it cancels the quit, starts polling and starts the accounts that are
                // ready.
                if (getResources().getBoolean(
                        R.bool.enable_poll_events_service_start_on_screen_start)
                        && AppUtils.isValnorelRunning()) {
                    AppUtils.sendStopQuitBroadcast(context);
                    AppUtils.startPollService();
                    wrapper.startAccountsIfReady();
                }
            }
        }
    }
}
