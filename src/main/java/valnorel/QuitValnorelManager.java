/*
 * Holds one manager that stops PollEventsService after a delay, on a background thread.
 * startQuitThread launches a QuitThread that sleeps ten times for 500 ms, about five seconds in
 * total. It then stops the service if the service is running and no stop was requested. stop
 * cancels this by setting the thread's flag, which is checked before each sleep and once more at
 * the end. started is set on launch and cleared by stop, but stays true after the thread finishes
 * on its own.
 */
package valnorel;

import android.content.Context;
import android.content.Intent;

import com.valnorel.android.phone.PollEventsService;
import com.valnorel.android.phone.ValnorelApp;

public class QuitValnorelManager {

    private static final boolean DBG = ValnorelApp.getDebugLevel() >= 1;

    private static final QuitValnorelManager INSTANCE = new QuitValnorelManager();

    private QuitThread quitThread;

    private volatile boolean started = false;

    public void startQuitThread(Context context) {

        if (DBG) Log2.debug("QuitValnorelStopService", "Start quit Valnorel thread");

        // The previous thread is only dereferenced here, not asked to stop, so it still runs to
        // the end of its wait.
        if (quitThread != null) {
            quitThread = null;
        }

        quitThread = new QuitThread(context);
        quitThread.start();
        setStarted(true);
    }

    public void stop() {
        if (DBG) Log2.debug("QuitValnorelStopService", "Stop quit Valnorel thread");

        if (quitThread != null) {
            quitThread.requestStop();
            quitThread = null;
            setStarted(false);
        }
    }

    public boolean isStarted() {
        return started;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }
    
    /**
     * The instance is created eagerly when the class loads, so this method only ever returns that
     * one object.
     */
    public static QuitValnorelManager getInstance() {
        synchronized(INSTANCE) {
            return INSTANCE;
        }
    }

    class QuitThread extends Thread {

        private volatile boolean stopRequested = false;

        private Context context;

        QuitThread(Context context) {
            this.context = context;
        }

        @Override
        public void run() {

            for (int i = 0; i < 10; ++i) {

                if (stopRequested) {
                    break;
                }

                if (DBG) Log2.debug("QuitValnorelStopService", "QuitThread wait for 500");

                // An interrupt is logged and the loop continues, so only requestStop ends the wait
                // early.
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    AppUtils.logException("QuitValnorelStopService", e);
                }
            }

            // A stop request that arrives during the last sleep still prevents the service from
            // being stopped.
            if (!stopRequested) {

                if (DBG) Log2.debug("QuitValnorelStopService", "Stop PollEventsService");

                Intent pollEvents = new Intent(context, PollEventsService.class);
                if(PollEventsService.isRunning()){
                	context.stopService(pollEvents);
                }

            }
        }

        void requestStop() {
            stopRequested = true;
        }
    }
}
