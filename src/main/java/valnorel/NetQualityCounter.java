/*
 * Keeps a running sum of native quality codes and counts the reports after which that sum is
 * nonzero.
 */
package valnorel;

public class NetQualityCounter {
	private int netQualitySum = 0;
	private int changeCount = 0;
	
	public void recordQuality(NetQuality quality) {
		accumulate(NativeConverter.toNativeCode(quality));
	}
	
	public int getNetQualitySum() {
		return netQualitySum;
	}
	
	public int getChangeCount() {
		return changeCount;
	}
	
	private void accumulate(int netQuality) {
		netQualitySum += netQuality;

		if (netQualitySum != 0) {
			changeCount++;
		}
	}
}
