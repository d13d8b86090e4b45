/*
 * Offers premium features in a custom layout with its own two buttons. Get-now opens the premium
 * features screen and flags it when the dialog was shown over the in-call screen. Both buttons
 * close the dialog. Callers set the text through setTitleAndMessage.
 */
package valnorel;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.voxsun.www.R;
import com.valnorel.android.billing.v3.ui.PremiumFeaturesActivity;
import com.valnorel.android.incallui.InCallActivity;

public class GetPremiumFeaturesDialog extends BaseDialogFragment implements View.OnClickListener {
    public GetPremiumFeaturesDialog() {
        tag = "GetPremiumFeaturesDialogFragment";
    }

    @Override
    public int getLayoutId() {
        return R.layout.get_premium_features_dialog;
    }

    @Override
    public void onViewCreated(View view) {
        // The standard buttons are hidden in favour of the layout's get-now and cancel buttons.
        view.findViewById(R.id.buttonPanel).setVisibility(View.GONE);

        ((Button) view.findViewById(R.id.button_get_now)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.button_cancel)).setOnClickListener(this);
        super.onViewCreated(view);
    }

    @Override
    public void onClick(View view) {
        Activity activity = ActivityLookup.findActivity(view.getContext());
        // If no activity is found, the click does nothing and the dialog stays open.
        if (activity != null) {
            if (view.getId() == R.id.button_get_now) {
                Intent intent = new Intent(view.getContext(), PremiumFeaturesActivity.class);

                if (activity instanceof InCallActivity) {
                    // Lets the premium screen know it was opened from a call.
                    intent.putExtra("extra_navigation_from_incall", true);
                }

                view.getContext().startActivity(intent);
            }

            dismiss(activity.getFragmentManager());
        }
    }

    /**
     * Fills the shared builder, since the constructor sets neither a title nor a message.
     */
    public void setTitleAndMessage(String title, String message) {
        builder().setTitle(title).setMessage(message);
    }
}
