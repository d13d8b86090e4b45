/*
 * On confirmation, pauses the VoIP context and deletes each entry directly inside the log folder
 * under the base directory. It then updates the diagnostic preference screen: debug logging is
 * unchecked, and the delete entry's summary says that no log file exists. The preference fragment
 * is looked up by its tag through the owner activity's fragment manager.
 */
package valnorel;

import android.app.Dialog;
import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;

import com.voxsun.www.R;

import java.io.File;

public class DeleteDebugLogDialog extends BaseDialogFragment {

	public DeleteDebugLogDialog(Context context) {
		builder()
				.setMessage(context.getString(R.string.delete_debug_log_msg))
				.setNegativeButton(context.getString(R.string.button_cancel));
		tag = "DiagnosticPreferenceFragmentController";
	}

	@Override
	public void onPositiveButton(View view, Dialog dialog) {
		super.onPositiveButton(view, dialog);

		PreferenceFragment prefFragment = (PreferenceFragment) dialog.getOwnerActivity()
				.getFragmentManager().findFragmentByTag("DiagnosticPreferenceFragment");
		try {
			// A ServiceException here is only logged, and the deletion continues.
			VoipContext.getInstance().onPause();
		} catch (ServiceException e) {
			AppUtils.logException("DiagnosticPreferenceFragmentController", e);
		}

		File file = new File(FeatureFlags.getBaseDirectory() + "log/");
		// Only direct children are deleted; File.delete does not remove a subfolder that still has
		// contents.
		if (file.isDirectory()) {
			String[] children = file.list();
			for (int i = 0; i < children.length; i++) {
				new File(file, children[i]).delete();
			}
		}

		CheckBoxPreference enableDebugLog = (CheckBoxPreference) prefFragment.findPreference(
				prefFragment.getString(R.string.pref_key_enable_debug_log));
		Preference deleteDebugLog = prefFragment
				.findPreference(prefFragment.getString(R.string.pref_key_delete_debug_log));
		// Keeps the screen consistent with the logs that were just removed.
		enableDebugLog.setChecked(false);
		deleteDebugLog.setSummary(
				prefFragment.getString(R.string.delete_debug_log_file_not_existing_summary));
	}
}
