package valnorel;

import android.app.Dialog;

/**
 * Base dialog, which simplifies implementation of dismiss button
 *
 */

public class BaseDialog extends Dialog
{

	/**
	 * Passes no context to Dialog, and subclasses get no other constructor.
	 */
	protected BaseDialog()
	{
		super(null);
	}

}
