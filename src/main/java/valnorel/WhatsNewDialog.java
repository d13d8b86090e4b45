/*
 * Shows a titleless dialog of what's new. One button opens the premium features screen and another
 * closes the dialog. The premium button is hidden when the app reports the gold purchase.
 */
package valnorel;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.voxsun.www.R;
import com.valnorel.android.billing.v3.ui.PremiumFeaturesActivity;
import com.valnorel.android.phone.ValnorelApp;

/**
 * Dialog for showing what's new in the current version
 *
 */

public class WhatsNewDialog extends Dialog
{

	/**
	 * Constructor
	 *
	 * @param context the context in which to create the dialog
	 */
	public WhatsNewDialog(Context context)
	{
		super(context);
		// requestWindowFeature must run before setContentView, or Android throws when the feature
		// is requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.whats_new_dialog);
		ValnorelApp app = ValnorelApp.getInstance();
		TextView textView = (TextView) findViewById(R.id.get_valnorel_gold_button);
		textView.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				Context context = getContext();
				Intent intent = new Intent(context, PremiumFeaturesActivity.class);
				// NEW_TASK lets the dialog's context start the activity even if it is not an
				// Activity. The dialog itself stays open.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		});	
		
		TextView cancel = (TextView)findViewById(R.id.whats_new_button_cancel);
		cancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{				
				WhatsNewDialog.this.dismiss();
			}
		});
		
		// Checked only once, at construction, so a purchase made while the dialog is open leaves
		// the button visible.
		if (app.isValnorelGoldPurchased())
		{
			textView.setVisibility(View.GONE);
		}		
	}

}
