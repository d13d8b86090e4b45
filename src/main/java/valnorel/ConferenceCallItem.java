/*
 * List adapter for conference rows. Each row gets a disconnect button and a separate button with a
 * ripple, which is native on Lollipop and later and built by RippleBuilder on older releases. Both
 * click listeners are shared by all rows: they read the row's call from the button's parent view
 * and act through the conference that holds that call.
 */
package valnorel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.voxsun.www.R;

final class ConferenceCallItem extends CallListAdapter {

    ConferenceCallItem(ListView listView, Context context, LayoutInflater inflater, ViewConfig viewConfig) {
        super(listView, context, inflater, viewConfig);
    }

    @Override
    protected View inflateView(LayoutInflater inflater, ViewGroup container) {
        View conferenceCallView = inflater.inflate(R.layout.conference_call_list, container, false);


        View disconnectButton = conferenceCallView.findViewById(R.id.conference_caller_disconnect_id);
        View separateButton = conferenceCallView.findViewById(R.id.conference_caller_separate_id);
        
        // One color is resolved for each inflated row and shared by both buttons' pre-Lollipop
        // ripples, which are drawn at 20 percent alpha.
        int rippleColor = ThemeColorResolver.getInstance().getColor(R.color.ripple_light);

        disconnectButton.setOnClickListener(disconnectClickListener);
        if (VersionCheck.isAtLeastLollipop()) {
            ViewUtils.setRipple(context, disconnectButton, R.drawable.call_list_ripple);
         } else {
             RippleBuilder
             .on(disconnectButton)
             .rippleColor(rippleColor)
             .rippleAlpha(0.2f)
             .rippleHover(true)
             .create();
         }

        separateButton.setOnClickListener(separateClickListener);
        if (VersionCheck.isAtLeastLollipop()) {
            ViewUtils.setRipple(context, separateButton, R.drawable.call_list_ripple);
         } else {
             RippleBuilder
             .on(separateButton)
             .rippleColor(rippleColor)
             .rippleAlpha(0.2f)
             .rippleHover(true)
             .create();
        }

        return conferenceCallView;
    }

    private final View.OnClickListener disconnectClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The call is read from the button's parent, so the buttons must stay direct children
            // of the row view that getCallFromView reads.
            Call call = CallListAdapter.getCallFromView((View) v.getParent());
            try {
                Conference account = CallFactory.getInstance().findConference(call);
                executor.submit(new AccountUnlinkCallAction(account, call));
            } catch (CallCreationException ex) {
                // Returning inside the catch still runs the finally block. A call in no conference
                // therefore still gets a prepare action; only the unlink is skipped.
                return;
            } finally {
                executor.submit(new CallPrepareAction(call));
            }
        }

    };

    private final View.OnClickListener separateClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Call call = CallListAdapter.getCallFromView((View) v.getParent());
           try {
                Conference account = CallFactory.getInstance().findConference(call);
                // With fewer than three calls the whole conference is destroyed, with this call
                // set as primary first. For example, two calls lead to destroy. With three the
                // call alone is removed, and a connect handler is run for it.
                if (account.canAddCall()) {
                    account.setPrimaryCall(call);
                    account.destroy();
                } else {
                    account.removeCall(call);
                    (new CallConnectHandler()).handle(CallManager.getInstance(), call);
                }
            } catch (CallCreationException ex) {
            }
        }

    };

}
