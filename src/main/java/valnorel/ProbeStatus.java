/*
 * Lists the detection outcomes a connection profile can show, each tied to the background colour
 * and label resources the transport list uses for its status text.
 */
package valnorel;

import com.voxsun.www.R;

public enum ProbeStatus {
	FOUND_RECOMMENDED(R.color.detection_fragment_found_recommended_color, R.string.detection_fragment_found_recommended_text),
	FOUND(R.color.detection_fragment_found_color, R.string.detection_fragment_found_text),
	PROCESSING(R.color.detection_fragment_processing_color, R.string.detection_fragment_processing_text),
	NOT_FOUND(R.color.detection_fragment_not_found_color, R.string.detection_fragment_not_found_text),
	UNTESTED(R.color.detection_fragment_untested_color, R.string.detection_fragment_untested_text);

	/**
	 * Resource ids, resolved through a Context when a row is bound.
	 */
	private final int colorRes;
	private final int textRes;

	ProbeStatus(int colorRes, int textRes) {
		this.colorRes = colorRes;
		this.textRes = textRes;
	}

	public int getColorRes() {
		return colorRes;
	}

	public int getTextRes() {
		return textRes;
	}
}
