/*
 * Plain holder of a channel's latest network figures, written together by
 * CallNetworkState.updateNetworkStats, with every figure starting at zero.
 */
package valnorel;

public class NetworkStats {

	protected int localCallLogId;
	protected int nativeDialerId;

	protected int currentInterarrivalJitterMs = 0;
	protected int currentPacketsLostPermil = 0;
	protected int currentRoundtripTimeMs = 0;
	protected long totalPacketsLost = 0;

	public void setLocalCallLogId(int localCallLogId) {
		this.localCallLogId = localCallLogId;
	}

	public void setNativeDialerId(int nativeDialerId) {
		this.nativeDialerId = nativeDialerId;
	}

	/**
	 * Returns the latest reported loss, overwritten on each update; CallNetworkState keeps the
	 * maximum separately in its rate-control record.
	 */
	public int getPacketsLostPermil() {
		return currentPacketsLostPermil;
	}

	public void setPacketsLostPermil(int packetsLostPermil) {
		this.currentPacketsLostPermil = packetsLostPermil;
	}

	public long getTotalPacketsLost() {
		return totalPacketsLost;
	}

	/**
	 * Stored as a long, unlike the per-report figures, and replaced by each update rather than
	 * added to.
	 */
	public void setTotalPacketsLost(long totalPacketsLost) {
		this.totalPacketsLost = totalPacketsLost;
	}

	public int getInterarrivalJitterMs() {
		return currentInterarrivalJitterMs;
	}

	public void setInterarrivalJitterMs(int interarrivalJitterMs) {
		this.currentInterarrivalJitterMs = interarrivalJitterMs;
	}

	public int getRoundtripTimeMs() {
		return currentRoundtripTimeMs;
	}

	public void setRoundtripTimeMs(int roundtripTimeMs) {
		this.currentRoundtripTimeMs = roundtripTimeMs;
	}

}
