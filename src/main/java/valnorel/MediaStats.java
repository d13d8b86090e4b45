/*
 * Plain holder of one channel's media counters: packet and byte totals for each direction, current
 * and average bitrates, and the current input loss and jitter. CallNetworkState.updateMediaStats
 * writes twelve of these fields directly, which the protected modifier permits inside the package.
 * It then reads the loss and jitter getters to update its rate-control maxima.
 */
package valnorel;

public class MediaStats {
	protected long averageInputBitrate;
	protected long averageOutputBitrate;
	protected long currentInputBitrate;
	protected long currentOutputBitrate;
	protected int localCallLogId;
	protected int nativeDialerId;
	protected long totalInputBytes;
	protected long totalInputPayloadBytes;
	protected long totalInputPackets;
	protected long totalOutputBytes;
	protected long totalOutputPayloadBytes;
	protected long totalOutputPackets;
	/**
	 * The input loss and jitter accessors below read and write these current fields, although
	 * their names leave out the word current.
	 */
	protected int currentInputJitterMs;
	protected int currentInputLossPermill;

	public long getTotalInputPackets() {
		return totalInputPackets;
	}
	
	/**
	 * Each setter stores its argument as given and each getter returns the stored field, so this
	 * class does no conversion or range checking.
	 */
	public void setTotalInputPackets(long totalInputPackets) {
		this.totalInputPackets = totalInputPackets;
	}

	public long getTotalInputBytes() {
		return totalInputBytes;
	}

	public void setTotalInputBytes(long totalInputBytes) {
		this.totalInputBytes = totalInputBytes;
	}

	public long getTotalInputPayloadBytes() {
		return totalInputPayloadBytes;
	}

	public void setTotalInputPayloadBytes(long totalInputPayloadBytes) {
		this.totalInputPayloadBytes = totalInputPayloadBytes;
	}

	public long getCurrentInputBitrate() {
		return currentInputBitrate;
	}
	
	public void setCurrentInputBitrate(long bps) {
		currentInputBitrate = bps;
	}

	public long getAverageInputBitrate() {
		return averageInputBitrate;
	}
	
	public void setAverageInputBitrate(long averageInputBitrate) {
		this.averageInputBitrate = averageInputBitrate;
	}
	
	public long getTotalOutputPackets() {
		return totalOutputPackets;
	}
	
	public void setTotalOutputPackets(long totalOutputPackets) {
		this.totalOutputPackets = totalOutputPackets;
	}
	
	public long getTotalOutputBytes() {
		return totalOutputBytes;
	}
	
	public void setTotalOutputBytes(long totalOutputBytes) {
		this.totalOutputBytes = totalOutputBytes;
	}
	
	public long getTotalOutputPayloadBytes() {
		return totalOutputPayloadBytes;
	}
	
	public void setTotalOutputPayloadBytes(long totalOutputPayloadBytes) {
		this.totalOutputPayloadBytes = totalOutputPayloadBytes;
	}
	
	public long getCurrentOutputBitrate() {
		return currentOutputBitrate;
	}
	
	public void setCurrentOutputBitrate(long currentOutputBitrate) {
		this.currentOutputBitrate = currentOutputBitrate;
	}
	
	public long getAverageOutputBitrate() {
		return averageOutputBitrate;
	}
	
	public void setAverageOutputBitrate(long averageOutputBitrate) {
		this.averageOutputBitrate = averageOutputBitrate;
	}
	
	/**
	 * Returns the latest input loss, not a maximum; the running maximum lives in
	 * CallNetworkState's rate-control record.
	 */
	public int getInputLossPermill() {
		return currentInputLossPermill;
	}
	
	public void setInputLossPermill(int packetsLostPermille) {
		this.currentInputLossPermill = packetsLostPermille;
	}
	
	/**
	 * Likewise returns the latest jitter, overwritten by every updateMediaStats call.
	 */
	public int getInputJitterMs() {
		return currentInputJitterMs;
	}
	
	public void setInputJitterMs(int jitterMS) {
		this.currentInputJitterMs = jitterMS;
	}

	public void setNativeDialerId(int nativeDialerId) {
		this.nativeDialerId = nativeDialerId;
	}

	public void setLocalCallLogId(int localCallLogId) {
		this.localCallLogId = localCallLogId;
	}
}
