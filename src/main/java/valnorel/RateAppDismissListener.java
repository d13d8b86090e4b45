package valnorel;

import android.view.View;

/**
 * Dismiss listener for the rate my app dialog
 * 
 */

class RateAppDismissListener implements View.OnClickListener
{
	RateAppDialog dialog;
	
	@Override
	public void onClick(View v)
	{
		// The dialog is always dismissed, and exit follows only when refreshOnDismiss is set.
		dialog.dismiss();
		if (dialog.refreshOnDismiss)
		{
			AppUtils.exitApp();
		}
	}
}
