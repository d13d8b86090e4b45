package valnorel;

import com.valnorel.android.phone.ValnorelApp;

/**
 * Worker thread body for one network change: restarts the accounts on the new network, then lets
 * the monitor start the next worker if more changes came in meanwhile.
 */
class NetworkChangeWorker implements Runnable {
    private final NetworkMonitor owner;

    NetworkChangeWorker(NetworkMonitor owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            ValnorelApp.getInstance().wrapper.onNetworkChanged();
        } finally {
            owner.consumerRunning = false;
            owner.startConsumer();
        }
    }
}
