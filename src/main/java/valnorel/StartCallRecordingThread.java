/*
 * Creates the recording file for one call on a background thread, then starts recording it through
 * VoipContext. Failures are logged, not thrown.
 */
package valnorel;

import com.valnorel.android.phone.ValnorelApp;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StartCallRecordingThread extends Thread{
	
		private String username;
		private String phoneNumber;
		private int callId;
		private RecordingMode mode;
		
		/**
		 * Class Constructor
		 * @param username Display Name
		 * @param callId Call Id 
		 * @param mode Recording type
		 */
		public StartCallRecordingThread(String username, int callId, String phoneNumber, RecordingMode mode) {
			this.username = username;
			this.callId = callId;
			this.mode = mode;
			this.phoneNumber = phoneNumber;
		}
		
		@Override
		public void run() {
			File dir = new File(ValnorelApp.getCallRecordingsDir());
			// mkdir creates only the last directory level.
			if (!dir.exists() && !dir.isDirectory()) {
				dir.mkdir();		
			}
			// The file name is appended directly to the directory string, with no separator
			// inserted.
			String filePath = ValnorelApp.getCallRecordingsDir() + getFileName();
			try {
				VoipContext service = VoipContext.getInstance();
				// The recording is set up with its path and mode before recording is started.
				service.startCallRecording(callId, filePath, mode);
				service.startRecording(callId);
			} catch (ServiceException e) {
				Log2.error("StartCallRecorderThread", e.getMessage());
			}
		}
		
		/**
		 * Returns the name of Wav file.
		 * @return Wave file name
		 */
		private String getFileName(){
			String strDateFormat = "ddMMyyyy_HHmmss";
			SimpleDateFormat sdf = new SimpleDateFormat(strDateFormat, Locale.US);
			String formattedDate = sdf.format(new Date());
		
			// Every character that is not a letter or decimal digit becomes "_". For example, "Ann
			// Lee" becomes "Ann_Lee" and "+1 555" becomes "_1_555".
			String pattern = "[^\\p{L}\\p{Nd}]";
			
			String contact = username;
			contact = contact.replaceAll(pattern, "_");
			
				if(phoneNumber != null){
					String formattedNumber = phoneNumber.replaceAll(pattern, "_");
					return "Call_" + contact + "_"  + formattedNumber + "_"  + formattedDate + ".WAV";
				}else{
					return "Call_" + contact + "_"  + formattedDate + ".WAV";
				}	
		}

}
