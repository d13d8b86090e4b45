/*
 * Opens the store page from the rate dialog, or shows a toast when nothing handles the market
 * link, and then closes the dialog.
 */
package valnorel;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.voxsun.www.R;

/**
 * Click listener that opens the store page for the rate my app dialog
 * 
 */

class RateAppMarketListener implements View.OnClickListener
{
	RateAppDialog dialog;
	Context context;

	@Override
	public void onClick(View v)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Lets startActivity work even when context is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setData(Uri.parse("market://details?id=com.valnorel.android.app"));

		if (intent.resolveActivity(dialog.app.getPackageManager()) != null) {
			context.startActivity(intent);
		} else {
			ToastUtils.showToast(context, R.string.can_not_access_google_play_store);
		}

		dialog.dismiss();

		// Exits the app after dismissal, whether or not the store opened.
		if (dialog.refreshOnDismiss)
		{
			AppUtils.exitApp();
		}
	}
}
