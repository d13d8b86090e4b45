/*
 * Account list fragment whose rows are filtered by the SIP protocol value and which reports
 * selection mode 111; its view comes unchanged from the parent class.
 */
package valnorel;

import android.os.Bundle;
import android.provider.CallLog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.support.annotation.Nullable;

/**
 * Fragment that lists SIP accounts
 */
public class SipCallLogFragment extends AccountListFragment implements AdapterView.OnItemClickListener {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater theInflater, @Nullable ViewGroup theContainer, @Nullable Bundle theSavedInstanceState) {
        return super.onCreateView(theInflater, theContainer, theSavedInstanceState);
    }

    @Override
    protected String getSelection() {
        // Builds an equality clause on CallLog.Calls.TYPE with the SIP protocol string as a quoted
        // literal.
        return CallLog.Calls.TYPE + " = '" + Protocol.PROTO_SIP.toString() + "'";
    }

    @Override
    protected int getSelectionMode() {
        return 111;
    }

}
