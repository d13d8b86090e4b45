package valnorel;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.voxsun.www.R;
import com.valnorel.android.phone.ValnorelApp;

import java.util.ArrayList;

/**
 * A page of the accounts screen: the stored accounts of one protocol (the subclass's selection on
 * the account table), each with its user name and host and whether it is online. Tapping an
 * account asks the listener to open its settings form (the subclass's form tag); a long press
 * offers to delete it.
 */
public abstract class AccountListFragment extends Fragment
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * The accounts screen: told which account the user tapped, with the settings form tag (111
     * SIP, 112 IAX), and when the list has been read again.
     */
    public interface AccountSelectionListener {
        void onAccountSelected(AccountConfig account, int preferenceFragmentTag);

        void onListChanged();
    }

    private AccountSelectionListener listener;
    private AccountAdapter adapter;

    /**
     * The selection on the account table that picks this page's accounts.
     */
    protected abstract String getSelection();

    /**
     * The settings form tag passed to the listener.
     */
    protected abstract int getSelectionMode();

    public void setAccountSelectionListener(AccountSelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.account_list_fragment, container, false);
        final ListView list = (ListView) view.findViewById(R.id.account_list);
        list.setEmptyView(view.findViewById(R.id.account_list_empty));
        adapter = new AccountAdapter(inflater.getContext());
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        list.setOnItemLongClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshList();
    }

    /**
     * Reads the accounts again, for example after one was added, edited or registered.
     */
    public void refreshList() {
        if (adapter == null) {
            return;
        }
        adapter.clear();
        adapter.addAll(AccountDatabase.getInstance().queryAccounts(getSelection()));
        if (listener != null) {
            listener.onListChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (listener != null) {
            listener.onAccountSelected(adapter.getItem(position), getSelectionMode());
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        new DeleteAccountDialog(adapter.getItem(position), AccountRegistry.getInstance(), ValnorelApp.getInstance(),
                AccountDatabase.getInstance(), getContext()).show(getActivity().getFragmentManager());
        return true;
    }

    private static final class AccountAdapter extends ArrayAdapter<AccountConfig> {

        AccountAdapter(Context context) {
            super(context, 0, new ArrayList<AccountConfig>());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final View row = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.account_list_item, parent, false);
            final AccountConfig account = getItem(position);
            ((TextView) row.findViewById(R.id.account_list_item_name)).setText(account.isDefault()
                    ? getContext().getString(R.string.account_selection_default, account.getName())
                    : account.getName());
            ((TextView) row.findViewById(R.id.account_list_item_user)).setText(
                    account.getUsername() + "@" + account.getHost());
            final RegisteredUser user = ValnorelApp.getInstance().core.findInfoByAccountId(account.getAccountId());
            final boolean online = user != null && user.getStatus() == RegistrationState.READY;
            ((TextView) row.findViewById(R.id.account_list_item_status)).setText(
                    online ? R.string.account_status_online : R.string.account_status_offline);
            return row;
        }
    }
}
