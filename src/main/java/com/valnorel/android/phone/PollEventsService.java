/*
 * Runs the VoIP core as a sticky foreground service. onCreate publishes the static instance,
 * builds the proximity controller, starts the event-poll loop and pins the status notification.
 * Meanwhile a CreateWorker thread initializes the core, starts accounts, sets up the in-call
 * presenter and then broadcasts SERVICE_STARTED. onDestroy hands teardown to a DestroyWorker
 * thread that stops polling, shuts the core down and broadcasts SERVICE_STOPPED. The instance
 * assignment and both workers synchronize on startStopLock, so start and stop work never overlap.
 */
package com.valnorel.android.phone;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import valnorel.AppUtils;
import valnorel.BindingRegistry;
import valnorel.AudioQualityManager;
import valnorel.AudioRouteManager;
import valnorel.CallManager;
import valnorel.CallNotifier;
import valnorel.ConfigException;
import valnorel.ContactPhotoCache;
import valnorel.FeatureFlags;
import valnorel.HandlerRegistry;
import valnorel.InCallPresenter;
import valnorel.LicenseFactory;
import valnorel.ProximitySensorController;
import valnorel.PollEventsLoop;
import valnorel.QuitValnorelManager;
import valnorel.Log2;
import valnorel.SendDebugLogRequest;
import valnorel.ScreenController;
import valnorel.SessionCleaner;
import valnorel.ServiceException;
import valnorel.VoipContext;

public class PollEventsService extends Service {
    /**
     * Set in onCreate and cleared by DestroyWorker. It is volatile so that isRunning called on
     * other threads sees each change.
     */
    private static volatile PollEventsService instance = null;
    private final static Object startStopLock = new Object();
    private final ValnorelApp app = ValnorelApp.getInstance();
    private final VoipContext sipCore = VoipContext.getInstance();
    private PollEventsLoop eventPoller;
    private CallManager preferenceStore = CallManager.getInstance();
    private ProximitySensorController statusUpdater;

    /**
     * Set from onStartCommand's internal_force_stop extra. DestroyWorker reads it to wait one
     * second and to skip waitForStartup.
     */
    private boolean forceStop = false;

    /**
     * Becomes true once CreateWorker finishes startup and false at the end of teardown. It is
     * volatile so that isReady polled from other threads sees it.
     */
    private volatile boolean ready = false;

    @Override
    public void onCreate() {
        super.onCreate();

        Log2.log("PollEventsService", "onCreate");

        synchronized (startStopLock) {
            instance = this;
            final ScreenController screenController = new ScreenController(this);
            statusUpdater = new ProximitySensorController(
                    getApplicationContext(), AudioRouteManager.getInstance(), screenController);
        }

        // The constructor starts its own thread, so core initialization runs off the main thread.
        // The poll loop and foreground notification below do not wait for it.
        new CreateWorker();

        eventPoller = new PollEventsLoop(sipCore);
        eventPoller.start();

        // UserNotification reposts with the same id 4, so its updates replace this foreground
        // notification.
        startForeground(4, UserNotification.getInstance().buildNotification());
    }

    class CreateWorker implements Runnable {
        CreateWorker() {
            new Thread(this, "PollEventsService$CreateWorker").start();
        }

        @Override
        public void run() {
            synchronized (startStopLock) {
                Log2.log("PollEventsService", "CreateWorker");

                app.setForegroundState(true);

                try {
                    // A ServiceException, with feature flags activated, sends a debug log only if
                    // the core has a log filename; otherwise it is logged. Startup continues in
                    // every case, and ready still becomes true.
                    sipCore.initialize(HandlerRegistry.getInstance());
                } catch (ServiceException e) {
                    if (FeatureFlags.isActivated()) {
                        final String filename = sipCore.getDebugLogFilename();
                        if (filename != null) {
                            SendDebugLogRequest.send("PollEventsService", e, filename);
                        }
                    } else {
                        AppUtils.logException("PollEventsService", e);
                    }
                } catch (ConfigException e) {
                    AppUtils.logException("PollEventsService", e);
                }

                if (FeatureFlags.isActivated()) {
                    app.startBackgroundTasks();
                }

                ready = true;
                app.wrapper.setInitialized(false);
                app.wrapper.startAccountsIfReady();

                if (FeatureFlags.getInstance().isLicenseCheckEnabled()) {
                    LicenseFactory.createLicenseChecker().start2();
                }

                Context context = getApplicationContext();
                final ContactPhotoCache contactPhotoCache = ContactPhotoCache.getInstance(context);

                InCallPresenter.getInstance().setUp(getApplicationContext(),
                        preferenceStore,
                        AudioRouteManager.getInstance(),
                        new CallNotifier(context, contactPhotoCache),
                        contactPhotoCache,
                        statusUpdater,
                        new AudioQualityManager(context));

                sendBroadcast(new Intent("PollEventsService.SERVICE_STARTED"));
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public boolean isReady() {
        return ready;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A force-stop request records the flag for DestroyWorker, stops the service, and asks the
        // system not to recreate it.
        if (intent != null && intent.hasExtra("internal_force_stop")) {
            forceStop = intent.getBooleanExtra("internal_force_stop", false);
            stopSelf();

            return START_NOT_STICKY;
        } else {
            if (intent != null && intent.hasExtra("EXTRA_SHOW_INIT_TEXT")) {
                final boolean isInitializing = intent.getBooleanExtra("EXTRA_SHOW_INIT_TEXT", false);

                startForeground(4, UserNotification.getInstance().refreshAndBuild(isInitializing));
            }

            // START_STICKY lets the system restart the service after killing it, passing a null
            // intent, which is why intent is null-checked above.
            return START_STICKY;
        }
    }

    class DestroyWorker implements Runnable {
        DestroyWorker() {
            new Thread(this, "PollEventsService$DestroyWorker").start();
        }

        private void tearDown() {
            CallManager.getInstance().tearDown();
            InCallPresenter.getInstance().tearDown();
        }

        @Override
        public void run() {
            synchronized (startStopLock) {
                Log2.log("PollEventsService", "DestroyWorker");

                BindingRegistry.getInstance().clear();
                // The one-second pause applies only to a forced stop.
                if (forceStop) {
                    sleepFor(1000);
                }

                QuitValnorelManager quitManager = QuitValnorelManager.getInstance();

                // The five-second quit preparation runs only when no quit is already in progress
                // and the stop was not forced.
                if (!quitManager.isStarted() && !forceStop) {
                    waitForStartup();
                }

                // Cleared before shutdown, so isRunning reports false while teardown is still in
                // progress.
                instance = null;
                eventPoller.stop();

                try {
                    sipCore.stopEvents();
                    sipCore.releaseAccounts();

                    sipCore.shutdown();
                } catch (ServiceException e) {
                    AppUtils.logException("PollEventsService", e);
                }

                quitManager.setStarted(false);

                stopForeground(true);

                tearDown();

                SessionCleaner.finish();

                ready = false;
                sendBroadcast(new Intent("PollEventsService.SERVICE_STOPPED"));
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log2.log("PollEventsService", "onDestroy");
        new DestroyWorker();
    }

    /**
     * Prepares the app to quit, sleeps five seconds, then flags the config as changed. It runs
     * inside DestroyWorker while startStopLock is held, so a new CreateWorker waits for it.
     */
    private void waitForStartup() {
        AppUtils.prepareForQuit();

        sleepFor(5000);

        app.configChanged = true;
    }

    private void sleepFor(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            AppUtils.logException("PollEventsService", e);
        }
    }

    /**
     * True from onCreate until DestroyWorker clears it, independent of isReady.
     */
    public static boolean isRunning() {
        return instance != null;
    }

    public static PollEventsService getInstance() {
        return instance;
    }

    /**
     * statusUpdater is created in onCreate, so this needs onCreate to have run.
     */
    public void refreshStatus() {
        statusUpdater.update();
    }
}
