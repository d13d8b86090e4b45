/*
 * Holds codec bitrate bounds, flags and a name, which toString joins as semicolon-separated name =
 * value pairs.
 */
package valnorel;

public class CodecInfo {
    private int minBps, maxBps, defaultBps, codecFlags;
	private String friendlyName;

    @Override
    public String toString() {
	    return "minBPS = " + minBps + ";" +
		   "maxBPS = " + maxBps + ";" +
		   "defaultBPS = " + defaultBps + ";" +
		   "codecFlags = " + codecFlags + ";" +
		   "friendlyName = " + friendlyName;
    }
}
