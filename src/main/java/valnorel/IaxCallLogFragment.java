/*
 * Account list fragment whose rows are filtered by the IAX protocol value and which reports
 * selection mode 112; its view comes unchanged from the parent class.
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
 * Fragment that lists IAX accounts
 */
public class IaxCallLogFragment extends AccountListFragment implements AdapterView.OnItemClickListener {
    @Nullable
    @Override
    public View onCreateView(LayoutInflater theInflater, @Nullable ViewGroup theContainer, @Nullable Bundle theSavedInstanceState) {
        return super.onCreateView(theInflater, theContainer, theSavedInstanceState);
    }

    @Override
    protected String getSelection() {
        // Builds an equality clause on CallLog.Calls.TYPE with the IAX protocol string as a quoted
        // literal.
        return CallLog.Calls.TYPE + " = '" + Protocol.PROTO_IAX.toString() + "'";
    }

    @Override
    protected int getSelectionMode() {
        return 112;
    }
}
