/*
 * Builds list rows for picking a call to combine with a given transfer call. Tapping a row submits
 * a CallMergeAction for the tapped call and the transfer call, then dismisses the stored dialog.
 * The constructor keeps the transfer call, and setDialog must run before any tap because the
 * listener dismisses that dialog. inflateView hides each row's disconnect control, attaches the
 * shared listener to the held-call area and gives both views a ripple.
 */
package valnorel;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.voxsun.www.R;

public class TransferCallAdapter extends CallListAdapter {

    private Dialog dialog;

    private Call transferCall;

    /**
     * One listener instance serves every row; the tapped call is recovered from the view tag, not
     * captured per row.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Depending on Android version, the call is tagged on a different ancestor
            View parent = (View) v.getParent();
            Call call;

            // On API 21 and above the tag is read from the clicked view's parent, below that from
            // the grandparent; the cast fails if that tag is not a Call.
            if (Build.VERSION.SDK_INT >= 21) {
                call = (Call) parent.getTag();
            } else {
                call = (Call) ((View) parent.getParent()).getTag();
            }
            // A new executor is created for each tap, and the dialog is dismissed right after
            // submitting, without waiting for the merge.
            AsyncExecutor asyncExecutor = new AsyncExecutor();

            asyncExecutor.submit(new CallMergeAction(call, transferCall));
            dialog.dismiss();
        }
    };

    public TransferCallAdapter(Call transferCall, ListView list, Context context, LayoutInflater layout, ViewConfig viewConfig) {
        super(list, context, layout, viewConfig);
        this.transferCall = transferCall;
    }

    public void setDialog(final Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    protected View inflateView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        View transferView = layoutInflater.inflate(R.layout.transfer_call_list_item, viewGroup, false);
        View dismiss = transferView.findViewById(R.id.held_call_disconnect_id);
        View heldCall = transferView.findViewById(R.id.held_call_layout_id);
        // Colour and alpha are used only on the pre-Lollipop path below; on Lollipop and later a
        // ripple drawable is used instead.
        int rippleColor = ThemeColorResolver.getInstance().getColor(R.color.ripple_light);
        float rippleAlpha = 0.2f;
        // The disconnect control is hidden but still gets a ripple, so showing it later needs no
        // extra setup.
        dismiss.setVisibility(View.GONE);
        if (VersionCheck.isAtLeastLollipop()) {
            ViewUtils.setRipple(context, dismiss, R.drawable.transfer_call_list_ripple);
        } else {
            RippleBuilder.forView(dismiss).color(rippleColor).alpha(rippleAlpha).borderless(true).apply();
        }
        heldCall.setOnClickListener(clickListener);
        if (VersionCheck.isAtLeastLollipop()) {
            ViewUtils.setRipple(context, heldCall, R.drawable.transfer_call_list_ripple);
        } else {
            RippleBuilder.forView(heldCall).color(rippleColor).alpha(rippleAlpha).borderless(true).apply();
        }
        return transferView;
    }
}
