/*
 * Listens for the app's start and stop recording broadcasts. It keeps the presenter's pending set
 * of recording call ids up to date and hands the recording work to a background thread. The
 * constructor registers the receiver on the given context, so each instance must be released with
 * tearDown on that same context.
 */
package valnorel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public class CallRecordingReceiver extends BroadcastReceiver{
	
	//Context
	private final Context context;
	
	/**
	 * Class Constructor
	 */
	public CallRecordingReceiver(Context context) {
		this.context = context;
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.voxsun.wwwCallRecordingReceiver.START_CALL_RECORDING");
		filter.addAction("com.voxsun.wwwCallRecordingReceiver.STOP_CALL_RECORDING");
		// From Android 13 the receiver is registered as not exported, so broadcasts from other
		// apps are not delivered to it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(this, filter);
		}
	}


	@Override
	public void onReceive(Context context, Intent intent) {
		InCallPresenter inPresenter = InCallPresenter.getInstance();
		String callId = intent.getStringExtra("call_id");
		Call call = CallManager.getInstance().getCallById(callId);
		
		// Broadcasts are dropped when the call id is missing, when no call matches it, or when the
		// call has no contact info.
		if(callId == null || call == null || call.getContactInfo() == null)
			return;
		
		if(intent.getAction().equals("com.voxsun.wwwCallRecordingReceiver.START_CALL_RECORDING")){	
			// A non-numeric call_id throws NumberFormatException here. The id is added before the
			// thread starts, so isRecording reports true at once.
			inPresenter.getPendingNumbers().add(Integer.valueOf(callId));
			call.runVideoListener();	
			String contactName = call.getContactInfo().getUsername();
			StartCallRecordingThread startCallRecording = new StartCallRecordingThread(contactName , 
					Integer.valueOf(callId),  call.getNumber(), RecordingMode.E_RECORDING_MIXED);
			startCallRecording.start();
		}else if(intent.getAction().equals("com.voxsun.wwwCallRecordingReceiver.STOP_CALL_RECORDING")){
			// Passing an Integer object removes the id by value, not by position.
			inPresenter.getPendingNumbers().remove(Integer.valueOf(callId));
			call.runVideoListener();
			StopCallRecordingThread stopCallRecording = new StopCallRecordingThread(Integer.valueOf(callId));
			stopCallRecording.start();
		}
	}
	
	/**
	 * Unregisters the Receiver
	 */
	public void tearDown(){
		this.context.unregisterReceiver(this);
	}

}
