package valnorel;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.valnorel.android.phone.ValnorelApp;

public class CallRecorder {
	
	//Application instance
	private ValnorelApp app = ValnorelApp.getInstance();;
	
	//Call Id
	private int callId;
	
	/**
	 * Class Constructor
	 */
	public CallRecorder(int callId){		
		this.callId = callId;
	}
	
	/**
	 * Starts call recording. Sends a broadcast with the callId. 
	 */
	public void startRecording(){
		Intent intent = new Intent("com.voxsun.wwwCallRecordingReceiver.START_CALL_RECORDING");
		// Limiting the broadcast to this app's package keeps other apps from receiving the start
		// and stop requests.
		intent.setPackage(app.getPackageName());
		intent.putExtra("call_id", String.valueOf(this.callId));
		app.sendBroadcast(intent);
	}
		
	/**
	 * Stops call recording. Sends a broadcast with callId.
	 */
	public void stopRecording(){
		Intent intent = new Intent("com.voxsun.wwwCallRecordingReceiver.STOP_CALL_RECORDING");
		intent.setPackage(app.getPackageName());
		intent.putExtra("call_id", String.valueOf(this.callId));
		app.sendBroadcast(intent);
	}
	
	/**
	 * Static method that checks if a call is recording.
	 */
	public static boolean isRecording(int callId){
		InCallPresenter inPresenter = InCallPresenter.getInstance();
		if(inPresenter.getPendingNumbers().contains(callId)){
			return true;
		}
		return false;
	}
	
	/**
	 * Checks if call recording is enabled in the Application Settings
	 * @return True or False
	 */
	public static boolean isCallRecordingEnabled(){
		// Defaults to false when the "call_recording" preference was never set.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ValnorelApp.getInstance());
        boolean enabled = sp.getBoolean("call_recording", false);
        return enabled;
	}
}
