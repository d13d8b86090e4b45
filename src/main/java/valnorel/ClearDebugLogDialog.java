/*
 * Asks a yes/no question about the debug log and empties the dump directory whichever button is
 * pressed. The dialog cannot be cancelled, so the user has to pick one of the two buttons.
 */
package valnorel;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.voxsun.www.R;
import com.valnorel.android.phone.ValnorelApp;

public class ClearDebugLogDialog extends BaseDialogFragment{

	/**
	 * Resolved once, when the dialog object is created, and shared by both button handlers.
	 */
	private String logPath = ValnorelApp.getDumpDir();
	
	public ClearDebugLogDialog(Context context) {
		builder()
				.setPositiveButton(context.getString(R.string.yes))
				.setNegativeButton(context.getString(R.string.plain_no))
				.setMessage(context.getString(R.string.clear_devug_log_msg));

		setCancelable(false);
		tag = "ClearDebugLogDialogController";
	}

	@Override
	public void onPositiveButton(View view, Dialog dialog) {
		super.onPositiveButton(view, dialog);
		DebugMailStartupAction.clearDirectory(logPath);
	}

	@Override
	public void onNegativeButton(View view, Dialog dialog) {
		super.onNegativeButton(view, dialog);
		DebugMailStartupAction.clearDirectory(logPath);
	}

}
