/*
 * Stops and then removes one call's recording on a background thread. A ServiceException is
 * logged, not thrown.
 */
package valnorel;

public class StopCallRecordingThread extends Thread{
	
	//CallId
	private int callId;
	
	/**
	 * Class Constructor
	 */
	public StopCallRecordingThread(int callId){
		this.callId = callId;
	}
	
	public void run(){
		try {
			VoipContext service = VoipContext.getInstance();
			service.stopRecording(callId);
			service.removeRecording(callId);
		} catch (ServiceException e) {
			Log2.error("StopCallRecordingThread", e.getMessage());
		}
	}

}
