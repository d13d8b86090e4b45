package valnorel;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.valnorel.android.ui.MainActivity;

/**
 * This class containes UI specific utils.
 * 
 */

public class UiHelper
{

	/**
	 * Show soft keyboard
	 * 
	 * @param view - view to get input method manager
	 */
	public static void showSoftKeyboard(View view)
	{
		// The view must not be null here, unlike in hideSoftKeyboard.
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// toggleSoftInput toggles, so calling this while the keyboard is already open can hide it.
		if (imm != null)
		{
			//show keyboard
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
	}

	/**
	 * Hide soft keyboard
	 * 
	 * @param view - view to get input method manager
	 */
	public static void hideSoftKeyboard(View view)
	{
		// A null view makes this a no-op.
		if (view != null)
		{
			InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null)
			{
				//hide keyboard
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		}
	}

	/**
	 * Returns a PendingIntent to start MainActivity
	 * 
	 * @param context - Context instance
	 * 
	 * @return PendingIntent to start MainActivity
	 */
	public static PendingIntent createMainPendingIntent(Context context)
	{

		int keypadTabId = TabFactory.getTabId(102);

		Intent intent = new Intent();
		intent.putExtra("EXTRA_SHOW_TAB", keypadTabId);

		intent.setClass(context, MainActivity.class);

		// The fixed request code means every call returns the same PendingIntent.
		// FLAG_UPDATE_CURRENT replaces its extras with this intent's.
		return PendingIntent.getActivity(context, 1287401, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Show message dialog
	 * 
	 * @param activity    Activity instance
	 * @param title       message dialog title
	 * @param message     message dialog message
	 */
	public static void showMessageDialog(Activity activity, String title, String message)
	{
		// Reuses the premium-features dialog as a plain message dialog with the given title and
		// message.
		GetPremiumFeaturesDialog dialog = new GetPremiumFeaturesDialog();
		dialog.setTitleAndMessage(title, message);
		dialog.show(activity.getFragmentManager());
	}
}
