package valnorel;

/**
 * Loss and round-trip values stay zero until updateNetworkStats first fills them.
 */
public class NetworkStats {

	protected int targetBitrate;
	protected int maxBitrate;

	protected int lossCount = 0;
	protected int currentPacketsLostPermil = 0;
	protected int currentRoundtripTimeMs = 0;
	protected long timestamp = 0;

	public void setTargetBitrate(int targetBitrate) {
		this.targetBitrate = targetBitrate;
	}

	public void setMaxBitrate(int maxBitrate) {
		this.maxBitrate = maxBitrate;
	}

	/**
	 * Parts per thousand, so 1000 would mean every packet was lost.
	 */
	public int getPacketsLostPermil() {
		return currentPacketsLostPermil;
	}

	public void setPacketsLostPermil(int packetsLostPermil) {
		this.currentPacketsLostPermil = packetsLostPermil;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public int getLossCount() {
		return lossCount;
	}

	public void setLossCount(int lossCount) {
		this.lossCount = lossCount;
	}

	/**
	 * Round-trip time in milliseconds.
	 */
	public int getRoundtripTimeMs() {
		return currentRoundtripTimeMs;
	}

	public void setRoundtripTimeMs(int roundtripTimeMs) {
		this.currentRoundtripTimeMs = roundtripTimeMs;
	}

}
