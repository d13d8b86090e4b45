package valnorel;

/**
 * Audio-quality figures of one call channel: the local and remote rate-control counts and levels,
 * and the worst input loss (per mille), input jitter (ms), network loss (per mille) and network
 * jitter (ms) seen so far. All values start at 0.
 */
public class AudioQualityData {

    private int localCount;
    private int localLevel;
    private int remoteCount;
    private int remoteLevel;
    private int lossPermil;
    private int jitterMs;
    private int networkLossPermil;
    private int networkJitterMs;

    public int getLocalCount() {
        return localCount;
    }

    public void setLocalCount(int localCount) {
        this.localCount = localCount;
    }

    public int getLocalLevel() {
        return localLevel;
    }

    public void setLocalLevel(int localLevel) {
        this.localLevel = localLevel;
    }

    public int getRemoteCount() {
        return remoteCount;
    }

    public void setRemoteCount(int remoteCount) {
        this.remoteCount = remoteCount;
    }

    public int getRemoteLevel() {
        return remoteLevel;
    }

    public void setRemoteLevel(int remoteLevel) {
        this.remoteLevel = remoteLevel;
    }

    public int getLossPermil() {
        return lossPermil;
    }

    public void setLossPermil(int lossPermil) {
        this.lossPermil = lossPermil;
    }

    public int getJitterMs() {
        return jitterMs;
    }

    public void setJitterMs(int jitterMs) {
        this.jitterMs = jitterMs;
    }

    public int getNetworkLossPermil() {
        return networkLossPermil;
    }

    public void setNetworkLossPermil(int networkLossPermil) {
        this.networkLossPermil = networkLossPermil;
    }

    public int getNetworkJitterMs() {
        return networkJitterMs;
    }

    public void setNetworkJitterMs(int networkJitterMs) {
        this.networkJitterMs = networkJitterMs;
    }
}
