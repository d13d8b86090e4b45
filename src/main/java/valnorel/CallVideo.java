/*
 * Per-call video state shared with the renderer. It holds the call id, the camera and library
 * sources, their opened flags and one frame-stats record for each source, all zeroed or false on
 * construction and changed directly by callers.
 */
package valnorel;

public class CallVideo {
	public int callId;
	class FrameStats {
		public int orientation;
		public int width;
		public int height;
		public float fps;
		public long timestampNs;
		FrameStats() {
			orientation = 0;
			fps = width = height = 0;
			timestampNs = 0;
		}
	}
	
    public LibrarySource librarySource;
    public boolean cameraOpened;
    public FrameStats cameraFrame;
    
    public boolean librarySizeSet;
    public FrameStats libraryFrame;
    public boolean libraryOpened;
    
    public VideoCameraSource cameraSource;
    
	public CallVideo() {
		callId = 0;
		cameraOpened = false;
		cameraFrame = new FrameStats();
		
		librarySizeSet = false;
		libraryFrame = new FrameStats();
		libraryOpened = false;
		
	}
}
