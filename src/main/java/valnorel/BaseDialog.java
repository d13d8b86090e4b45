package valnorel;

import android.app.Dialog;
import android.content.Context;

/**
 * Base dialog, which simplifies implementation of dismiss button
 *
 */

public class BaseDialog extends Dialog
{

	/**
	 * Passes the subclass's context on to Dialog.
	 */
	protected BaseDialog(Context context)
	{
		super(context);
	}

}
