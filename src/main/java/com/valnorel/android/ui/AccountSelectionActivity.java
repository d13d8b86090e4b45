/*
 * Builds the list of choices from the intent extras and the account cache, shows it in a ListView
 * and returns the tapped choice's account id. The choices list feeds both the adapter and the
 * click handler, so a list position always maps to the right choice. The result is set to
 * cancelled in advance, so leaving without a tap returns RESULT_CANCELED.
 */
package com.valnorel.android.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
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
import java.util.List;

import valnorel.AccountCache;
import valnorel.AccountConfig;
import valnorel.RegisteredUser;
import valnorel.RegistrationState;
import valnorel.ThemedActivity;

/**
 * Lets the user pick one of the app's accounts, for example for voicemail or for a call handed
 * over from the phone's dialer. Extras: extra_title (the question shown), extra_show_default_account
 * (mark the default account), extra_show_account_status (show whether each account is online) and
 * extra_show_gsm_account (offer the phone's own mobile network first). The result is RESULT_OK with
 * the int extra selected_account: the account id, or -2 for the mobile network.
 */
public class AccountSelectionActivity extends ThemedActivity implements AdapterView.OnItemClickListener {

    /**
     * Value put in selected_account when the mobile network entry is picked, setting it apart from
     * the entries built from accounts.
     */
    public static final int GSM_ACCOUNT = -2;

    /**
     * Filled once in onCreate, in display order; the adapter shows this same list.
     */
    private final List<Choice> choices = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_selection_activity);

        final Intent intent = getIntent();
        final TextView title = (TextView) findViewById(R.id.account_selection_title);
        final String titleText = intent.getStringExtra("extra_title");
        if (titleText != null) {
            title.setText(titleText);
        } else {
            // Without extra_title the title view is hidden rather than left blank.
            title.setVisibility(View.GONE);
        }

        final boolean markDefault = intent.getBooleanExtra("extra_show_default_account", false);
        final boolean showStatus = intent.getBooleanExtra("extra_show_account_status", false);
        if (intent.getBooleanExtra("extra_show_gsm_account", false)) {
            // Added before the accounts, so it is the first row; its null status hides the second
            // line.
            choices.add(new Choice(GSM_ACCOUNT, getString(R.string.account_selection_gsm), null));
        }
        final SparseArray<AccountConfig> accounts = AccountCache.getInstance().getAccounts();
        // Accounts are listed in the SparseArray's key order, which is ascending.
        for (int i = 0; i < accounts.size(); i++) {
            final AccountConfig account = accounts.valueAt(i);
            String name = account.getName();
            if (markDefault && account.isDefault()) {
                // The default account's name is wrapped by a format string that receives the plain
                // name.
                name = getString(R.string.account_selection_default, name);
            }
            // Status is looked up only when requested; a null status leaves the row with one line.
            choices.add(new Choice(account.getAccountId(), name, showStatus ? getStatusText(account) : null));
        }

        final ListView list = (ListView) findViewById(R.id.account_selection_list);
        list.setAdapter(new ChoiceAdapter(this, choices));
        list.setOnItemClickListener(this);
        // Back or any other exit without a tap returns this cancelled result.
        setResult(RESULT_CANCELED);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final Intent result = new Intent();
        // The tapped position indexes choices directly because the adapter was built from the same
        // list.
        result.putExtra("selected_account", choices.get(position).accountId);
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Online when the account's user is registered, else offline.
     */
    private String getStatusText(AccountConfig account) {
        // No registered user for the account counts as offline.
        final RegisteredUser user = ValnorelApp.getInstance().core.findInfoByAccountId(account.getAccountId());
        // Only RegistrationState.READY counts as online; every other state is shown as offline.
        final boolean online = user != null && user.getStatus() == RegistrationState.READY;
        return getString(online ? R.string.account_status_online : R.string.account_status_offline);
    }

    private static final class Choice {
        final int accountId;
        final String name;
        final String status;

        Choice(int accountId, String name, String status) {
            this.accountId = accountId;
            this.name = name;
            this.status = status;
        }
    }

    private static final class ChoiceAdapter extends ArrayAdapter<Choice> {

        ChoiceAdapter(Context context, List<Choice> choices) {
            // Resource id 0 is never used because getView inflates its own rows.
            super(context, 0, choices);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused; otherwise the platform's two-line item is inflated.
            final View row = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
            final Choice choice = getItem(position);
            ((TextView) row.findViewById(android.R.id.text1)).setText(choice.name);
            final TextView status = (TextView) row.findViewById(android.R.id.text2);
            status.setText(choice.status);
            // The second line is hidden whenever the choice has no status, so reused rows don't
            // keep an old status.
            status.setVisibility(choice.status != null ? View.VISIBLE : View.GONE);
            return row;
        }
    }
}
