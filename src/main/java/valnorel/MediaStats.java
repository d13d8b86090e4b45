package valnorel;

/**
 * The protected fields are package-visible, and CallNetworkState assigns them directly without the
 * setters.
 */
public class MediaStats {
	protected long bitrateLow;
	protected long bitrateHigh;
	protected long bitrateNominal;
	protected long bitrateCeiling;
	protected int targetBitrate;
	protected int maxBitrate;
	protected long packetsSent;
	protected long packetsReceived;
	protected long packetsLost;
	protected long delayLow;
	protected long delayHigh;
	protected long delayNominal;
	protected int currentInputJitterMs;
	protected int currentInputLossPermill;

	/**
	 * Counters are longs, so totals beyond the int range are kept.
	 */
	public long getPacketsLost() {
		return packetsLost;
	}
	
	public void setPacketsLost(long packetsLost) {
		this.packetsLost = packetsLost;
	}

	public long getPacketsSent() {
		return packetsSent;
	}

	public void setPacketsSent(long packetsSent) {
		this.packetsSent = packetsSent;
	}

	public long getPacketsReceived() {
		return packetsReceived;
	}

	public void setPacketsReceived(long packetsReceived) {
		this.packetsReceived = packetsReceived;
	}

	public long getBitrateNominal() {
		return bitrateNominal;
	}
	
	public void setBitrateNominal(long bps) {
		bitrateNominal = bps;
	}

	public long getBitrateLow() {
		return bitrateLow;
	}
	
	public void setBitrateLow(long bitrateLow) {
		this.bitrateLow = bitrateLow;
	}
	
	public long getDelayNominal() {
		return delayNominal;
	}
	
	public void setDelayNominal(long delayNominal) {
		this.delayNominal = delayNominal;
	}
	
	public long getDelayLow() {
		return delayLow;
	}
	
	public void setDelayLow(long delayLow) {
		this.delayLow = delayLow;
	}
	
	public long getDelayHigh() {
		return delayHigh;
	}
	
	public void setDelayHigh(long delayHigh) {
		this.delayHigh = delayHigh;
	}
	
	public long getBitrateCeiling() {
		return bitrateCeiling;
	}
	
	public void setBitrateCeiling(long bitrateCeiling) {
		this.bitrateCeiling = bitrateCeiling;
	}
	
	public long getBitrateHigh() {
		return bitrateHigh;
	}
	
	public void setBitrateHigh(long bitrateHigh) {
		this.bitrateHigh = bitrateHigh;
	}
	
	/**
	 * Parts per thousand, so 25 means 2.5% of input packets were lost.
	 */
	public int getInputLossPermill() {
		return currentInputLossPermill;
	}
	
	public void setInputLossPermill(int packetsLostPermille) {
		this.currentInputLossPermill = packetsLostPermille;
	}
	
	/**
	 * Jitter in milliseconds.
	 */
	public int getInputJitterMs() {
		return currentInputJitterMs;
	}
	
	public void setInputJitterMs(int jitterMS) {
		this.currentInputJitterMs = jitterMS;
	}

	public void setMaxBitrate(int maxBitrate) {
		this.maxBitrate = maxBitrate;
	}

	public void setTargetBitrate(int targetBitrate) {
		this.targetBitrate = targetBitrate;
	}
}
