package valnorel;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.voxsun.www.R;

import java.util.Collection;
import java.util.Iterator;

/**
 * Lets the user pick which other call the given call is transferred to (attended transfer). The
 * list holds the held calls of the same protocol; tapping one merges the two calls and closes the
 * dialog. Set the title through builder() before showing it.
 */
public class CallTransferDialog extends BaseDialogFragment {

    private final Call transferCall;
    private TransferCallAdapter adapter;

    /**
     * Used by the framework when it recreates the fragment; such a dialog has lost its call and
     * closes at once.
     */
    public CallTransferDialog() {
        this.transferCall = null;
        tag = "CallTransferDialogFragment";
        setLayoutResource(R.layout.call_transfer_dialog);
    }

    public CallTransferDialog(Call transferCall) {
        this.transferCall = transferCall;
        tag = "CallTransferDialogFragment";
        setLayoutResource(R.layout.call_transfer_dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (adapter != null) {
            adapter.setDialog(dialog);
        }
        return dialog;
    }

    /**
     * Fills the list (R.id.transfer_call_list) with the transfer targets.
     */
    @Override
    public void onViewCreated(View view) {
        Activity activity = getActivity();
        ListView listView = (ListView) view.findViewById(R.id.transfer_call_list);
        if (transferCall == null || activity == null || listView == null) {
            return;
        }
        adapter = new TransferCallAdapter(transferCall, listView, activity,
                LayoutInflater.from(activity), ViewConfig.getInstance(activity));
        listView.setAdapter(adapter);
        adapter.setCalls(getTargets());
    }

    @Override
    public void onStart() {
        super.onStart();
        if (transferCall == null) {
            dismissAllowingStateLoss();
        }
    }

    /**
     * The held calls on the protocol of the call being transferred, without that call itself.
     */
    private Collection<Call> getTargets() {
        RegisteredUser user = transferCall.getContactInfo();
        Collection<Call> calls = user != null
                ? CallManager.getInstance().getActiveCallsFor(user.getAccount().getType())
                : CallManager.getInstance().getActiveCalls();
        Iterator<Call> iterator = calls.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().equals(transferCall)) {
                iterator.remove();
            }
        }
        return calls;
    }
}
