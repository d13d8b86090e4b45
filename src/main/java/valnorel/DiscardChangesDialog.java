/*
 * Asks whether to discard unsaved changes, using a message supplied by the caller. Confirming
 * finishes the owner activity, which drops the changes; Cancel adds no action of its own here.
 */
package valnorel;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.voxsun.www.R;

public class DiscardChangesDialog extends BaseDialogFragment {

	public DiscardChangesDialog(String message, Context context) {
		builder()
				.setMessage(message)
				.setTitle(context.getString(R.string.discdar_changes_title))
				.setNegativeButton(context.getString(R.string.button_cancel))
				.setPositiveButton(context.getString(R.string.discard));
	}

	@Override
	public void onPositiveButton(View view, Dialog dialog) {
		super.onPositiveButton(view, dialog);
		
		// Closes the whole screen, not just the dialog.
		dialog.getOwnerActivity().finish();
	}
}
