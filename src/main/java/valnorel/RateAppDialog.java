package valnorel;

import android.app.Dialog;

import com.valnorel.android.phone.ValnorelApp;

/**
 * Dialog that offers the user to open the application's store page.
 * 
 */

public class RateAppDialog extends Dialog
{
	ValnorelApp app;
	/**
	 * When true, closing the dialog with either button exits the app.
	 */
	boolean refreshOnDismiss;

	protected RateAppDialog()
	{
		super(null);
	}
}
