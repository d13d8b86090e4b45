/*
 * List adapter for held calls, where each row carries two buttons. One button resumes the row's
 * call after putting the first conference and any other primary call on hold; the other calls
 * answer on the row's call. inflateView wires both listeners and a ripple to each button, and the
 * listeners find the call through the button's parent view.
 */
package valnorel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.voxsun.www.R;

class HeldCallAdapter extends CallListAdapter {

    private View.OnClickListener holdClickListener =
            new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The button's direct parent is the row view that
                    // CallListAdapter.getCallFromView reads, so the button must stay a direct
                    // child of the row in the layout.
                    View view = (View) v.getParent();
                    Call call = CallListAdapter.getCallFromView(view);
                    // The conference and the other primary call are put on hold first, so they are
                    // held before the chosen call resumes.
                    maybeHoldConference();
                    maybeHoldActiveCall(call);
                    Call.resolveCallable(call).unhold();
                }

                private void maybeHoldConference() {
                    CallFactory conferences = CallFactory.getInstance();
                    // Only the first conference is checked, and it is held only when it is not
                    // already on hold.
                    if (!conferences.isEmpty()) {
                        Conference activeConference = conferences.getFirstConference();
                        boolean onHold = activeConference.isOnHold();
                        if (!onHold) {
                            activeConference.hold();
                        }
                    }
                }

                private void maybeHoldActiveCall(Call heldCall) {
                    CallManager calls = CallManager.getInstance();
                    Call activeCall = calls.getPrimaryCall();
                    // A null primary call, or the clicked call itself, is left alone, so the call
                    // about to be resumed is not put on hold.
                    boolean notEqual = activeCall != null && !activeCall.equals(heldCall);
                    if (notEqual) {
                        CallActions activeCallable = Call.resolveCallable(activeCall);
                        activeCallable.hold();
                    }
                }
            };

    private View.OnClickListener disconnectClickListener =
            new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    View parent = (View)v.getParent();
                    Call call = CallListAdapter.getCallFromView(parent);
                    CallActions callable = Call.resolveCallable(call);
                    // This button's listener invokes answer on the resolved call.
                    callable.answer();
                }
            };

    HeldCallAdapter(ListView listView, Context context, LayoutInflater layoutInflater, ViewConfig lookupType) {
        super(listView, context, layoutInflater, lookupType);
    }

    @Override
    protected View inflateView(LayoutInflater layoutInflater, ViewGroup parent) {
        View view = layoutInflater.inflate(R.layout.held_call_list, parent, false);

        View disconnectButton = view.findViewById(R.id.held_call_disconnect_id);
        View holdButton = view.findViewById(R.id.held_call_layout_id);

        int color = ThemeColorResolver.getInstance().getColor(R.color.ripple_light);

        disconnectButton.setOnClickListener(disconnectClickListener);
        // Lollipop and later use the ripple drawable. Older versions get a RippleBuilder ripple in
        // the theme's ripple_light color at 0.2 alpha with hover.
        if (VersionCheck.isAtLeastLollipop()) {
            ViewUtils.setRipple(context, disconnectButton, R.drawable.call_list_ripple);
        } else {
            RippleBuilder.forView(disconnectButton)
                    .color(color)
                    .alpha(0.2f)
                    .hover(true)
                    .build();
        }
        holdButton.setOnClickListener(holdClickListener);
        if (VersionCheck.isAtLeastLollipop()) {
            ViewUtils.setRipple(context, holdButton, R.drawable.call_list_ripple);
        } else {
            RippleBuilder.forView(holdButton)
                    .color(color)
                    .alpha(0.2f)
                    .hover(true)
                    .build();
        }
        return view;
    }

}
