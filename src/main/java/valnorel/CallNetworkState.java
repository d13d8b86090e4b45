/*
 * Holds one media channel's view of a call: ZRTP verification flags and strings, security mode,
 * network quality, raw media and network statistics, and a rate-control record of the worst loss
 * and jitter seen. The update methods are synchronized and set a flag that stays true once data
 * has arrived. The getters hand out the live stats objects, so readers see later updates through
 * them.
 */
package valnorel;

public class CallNetworkState {
	private String zrtpSas;
	boolean zrtpCacheMismatch;
	boolean zrtpKnownPeer;
	boolean zrtpPeerKnowsUs;
	private String zrtpFailureCause;
	private NetQuality networkQuality = NetQuality.E_NET_QUALITY_NONE;
	private CallSecurityMode securityMode = CallSecurityMode.E_CALL_SECURITY_NONE;
	private NetQualityCounter qualityCounter = new NetQualityCounter();
	private MediaStats mediaStats = new MediaStats();
    private AudioQualityData rateControl = new AudioQualityData();
	private boolean statsUpdated = false;
	private NetworkStats networkStats = new NetworkStats();
	private boolean networkStatsUpdated = false;

	/**
	 * Package-private constructor, so instances come only from code in this package.
	 */
	CallNetworkState() {}

	public NetworkStats getNetworkStats() {
		return networkStats;
	}

	/**
	 * Converts the current quality enum to its native integer code through NativeConverter instead
	 * of returning the enum.
	 */
	public int getNetworkQualityLevel() {
		return NativeConverter.toNativeCode(networkQuality);
	}

	public CallSecurityMode getSecurityMode() {
		return securityMode;
	}

	public NetQualityCounter getQualityCounter() {
		return qualityCounter;
	}

	public MediaStats getMediaStats() {
		return mediaStats;
	}

	public String getZrtpSas() {
		return zrtpSas;
	}

	public AudioQualityData getRateControl() {
		return rateControl;
	}

	public synchronized void setSecurityMode(CallSecurityMode securityMode) {
		this.securityMode = securityMode;
	}

	/**
	 * Each quality report also goes to the counter, so repeated reports of the same level still
	 * add to its running sum.
	 */
	public synchronized void setNetworkQuality(NetQuality quality) {
		networkQuality = quality;
		qualityCounter.recordQuality(quality);
	}

	public synchronized void updateMediaStats(
		long totalInputPackets,
		long totalInputBytes,
		long totalInputPayloadBytes,
		long currentInputBitrate,
		long averageInputBitrate,
		long totalOutputPackets,
		long totalOutputBytes,
		long totalOutputPayloadBytes,
		long currentOutputBitrate,
		long averageOutputBitrate,
		int inputLossPermill,
		int inputJitterMs) {
			mediaStats.totalInputPackets = totalInputPackets;
			mediaStats.totalInputBytes = totalInputBytes;
			mediaStats.totalInputPayloadBytes = totalInputPayloadBytes;
			mediaStats.currentInputBitrate = currentInputBitrate;
			mediaStats.averageInputBitrate = averageInputBitrate;
			mediaStats.totalOutputPackets = totalOutputPackets;
			mediaStats.totalOutputBytes = totalOutputBytes;
			mediaStats.totalOutputPayloadBytes = totalOutputPayloadBytes;
			mediaStats.currentOutputBitrate = currentOutputBitrate;
			mediaStats.averageOutputBitrate = averageOutputBitrate;
			mediaStats.currentInputLossPermill = inputLossPermill;
			mediaStats.currentInputJitterMs = inputJitterMs;
            // Rate control keeps the larger of its stored loss and the new input loss: stored 30
            // with a new 12 stays 30, while a new 45 raises it to 45.
            rateControl.setLossPermil(maxOf(rateControl.getLossPermil(), mediaStats.getInputLossPermill()));
            rateControl.setJitterMs(maxOf(rateControl.getJitterMs(), mediaStats.getInputJitterMs()));
			// Set after every update and never cleared in this class, so it means stats have
			// arrived at least once.
			statsUpdated = true;
	}

	public synchronized void updateNetworkStats(
		int packetsLostPermil,
		long totalPacketsLost,
		int interarrivalJitterMs,
		int roundtripTimeMs) {
			networkStats.setPacketsLostPermil(packetsLostPermil);
			networkStats.setTotalPacketsLost(totalPacketsLost);
			networkStats.setInterarrivalJitterMs(interarrivalJitterMs);
			networkStats.setRoundtripTimeMs(roundtripTimeMs);
            // Network loss and jitter keep their maxima the same way as input loss and jitter.
            rateControl.setNetworkLossPermil(maxOf(rateControl.getNetworkLossPermil(), networkStats.getPacketsLostPermil()));
            rateControl.setNetworkJitterMs(maxOf(rateControl.getNetworkJitterMs(), networkStats.getInterarrivalJitterMs()));
			networkStatsUpdated = true;
	}

	public synchronized void setZrtpSas(String zrtpSas) {
		this.zrtpSas = zrtpSas;
	}

	public synchronized void setZrtpFailureCause(String zrtpFailureCause) {
		this.zrtpFailureCause = zrtpFailureCause;
	}

	public void setZrtpKnownPeer(boolean zrtpKnownPeer) {
		this.zrtpKnownPeer = zrtpKnownPeer;
	}

	public void setZrtpCacheMismatch(boolean zrtpCacheMismatch) {
		this.zrtpCacheMismatch = zrtpCacheMismatch;
	}

	public void setZrtpPeerKnowsUs(boolean zrtpPeerKnowsUs) {
		this.zrtpPeerKnowsUs = zrtpPeerKnowsUs;
	}

	/**
	 * The SAS check is skipped only when the peer is known, the peer knows us and the cache
	 * matches; any other mix, such as a known peer with a mismatch, returns true.
	 */
	public boolean isSasCheckNeeded() {
		return !(zrtpKnownPeer & zrtpPeerKnowsUs & !zrtpCacheMismatch);
	}

	public boolean isStatsUpdated() {
		return statsUpdated;
	}

	public boolean isNetworkStatsUpdated() {
		return networkStatsUpdated;
	}

    private int maxOf(int v1, int v2) {
        return (v1 > v2) ? v1 : v2;
    }
}
