package valnorel;

/**
 * The stored statistics of one finished call: this side's input figures and the remote side's
 * report, as the call-detail screen shows them.
 */
class CallInfo {
    final NetworkStatistics inputStats;
    final RemoteNetworkStatistics remoteStats;

    CallInfo(NetworkStatistics inputStats, RemoteNetworkStatistics remoteStats) {
        this.inputStats = inputStats;
        this.remoteStats = remoteStats;
    }
}
