package valnorel;

import android.view.View;

/**
 * Basic implementation of a click listener, which dismisses a dialog.
 * 
 */

class DismissClickListener implements View.OnClickListener
{
	/**
	 * Must be assigned before the first click.
	 */
	BaseDialog dialog;

	@Override
	public void onClick(View v)
	{
		dialog.dismiss();
	}
}
