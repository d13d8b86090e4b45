/*
 * Lets the user pick which account a home screen widget shows. onCreate reads the widget id and
 * presets a RESULT_CANCELED answer, so leaving without a choice reports a cancellation to the
 * widget host. Tapping a row stores that account's id in the default shared preferences under
 * AccountWidget.prefKey(widgetId), replaces the answer with RESULT_OK, asks AccountWidget to
 * refresh every widget and finishes. The inner adapter draws each account's name with an icon for
 * its current registration state.
 */
package com.valnorel.android.ui;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.voxsun.www.R;
import com.valnorel.android.phone.ValnorelApp;

import java.util.List;

import valnorel.AccountConfig;
import valnorel.AccountDatabase;
import valnorel.AccountWidget;
import android.support.v7.app.ActionBar;
import valnorel.RegisteredUser;
import valnorel.RegistrationState;
import valnorel.ThemeHelper;
import valnorel.ThemedActivity;

public class WidgetAccountSelectionActivity extends ThemedActivity {
    private AccountDatabase accountManager;
    /**
     * Loaded once in onCreate; the adapter and the click handler share it, so a row position
     * indexes the same account in both.
     */
    private List<AccountConfig> accountList;
    private ValnorelApp app;
    /**
     * Keeps its default 0, which equals INVALID_APPWIDGET_ID, when the launching intent has no
     * extras.
     */
    private int widgetId;
    private Intent mIntent;

    public WidgetAccountSelectionActivity()
    {
        this.app = ValnorelApp.getInstance();
        this.accountManager = AccountDatabase.getInstance();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            // Up navigation just finishes, leaving the cancelled result set in onCreate.
            case android.R.id.home:
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.widget_account_selection_layout);

        mIntent = getIntent();
        Bundle extras = mIntent.getExtras();

        if (extras != null) {
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // Set before anything else, so leaving through back or up answers the host with a
        // cancellation for this widget id.
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        setResult(RESULT_CANCELED, resultValue);

        accountList = accountManager.getAccountList();
        ListView listView = (ListView) findViewById(R.id.select_account);

        AccountAdapter sortItemArrayAdapter = new AccountAdapter(this,
                R.layout.widget_account_item, accountList);
        listView.setAdapter(sortItemArrayAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    int position, long arg3) {
                // Taps are ignored while the widget id is invalid, and the screen then stays open.
                if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    AccountConfig account = accountList.get(position);
                    SharedPreferences.Editor prefsEditor = PreferenceManager
                            .getDefaultSharedPreferences(
                                    WidgetAccountSelectionActivity.this).edit();
                    prefsEditor.putInt(
                            AccountWidget.prefKey(widgetId),
                            account.getAccountId());
                    // commit writes before returning, so the new mapping is in place when all
                    // widgets are rebuilt below.
                    prefsEditor.commit();

                    Intent resultValue = new Intent();
                    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                            widgetId);
                    setResult(RESULT_OK, resultValue);

                    AccountWidget.updateAllWidgets(WidgetAccountSelectionActivity.this);

                    finish();
                }
            }
        });

        // The toolbar becomes the support action bar before its up indicator and title are set.
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        ActionBar initialize = this.getSupportActionBar();
        ThemeHelper.setupHomeUpIndicator(initialize, this);
        setTitle(getString(R.string.chat_select_account));

    }

    /**
     * Inflates a fresh row for every position, ignoring convertView, and shows the account name
     * plus a status icon.
     */
    class AccountAdapter extends ArrayAdapter<AccountConfig> {
        private final Context context;

        public AccountAdapter(Context context, int resourceId,
                              List<AccountConfig> providers) {
            super(context, resourceId, providers);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AccountConfig accountItem = getItem(position);

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.widget_account_item,
                    parent, false);
            TextView accountName = (TextView) rowView
                    .findViewById(R.id.widget_account_name);

            ImageView statusIcon = (ImageView) rowView
                    .findViewById(R.id.widget_account_status_icon);

            accountName.setText(accountItem.getName());

            // app.core is asked on each draw, so the icon reflects the registration state when the
            // row is built; an account with no entry counts as NOT_REGISTERED.
            RegisteredUser user = app.core.findInfoByAccountId(accountItem
                    .getAccountId());

            RegistrationState status = (user != null) ? user.getStatus() : RegistrationState.NOT_REGISTERED;
            // FAILED and DISCONNECTED share the failure icon; NOT_REGISTERED and any other state
            // get the not-registered icon.
            if (status.equals(RegistrationState.READY)) {
                statusIcon.setImageResource(R.drawable.ic_account_registered);
            } else if (status.equals(RegistrationState.FAILED)) {
                statusIcon.setImageResource(R.drawable.ic_account_failed);
            } else if (status.equals(RegistrationState.REGISTERING)) {
                statusIcon.setImageResource(R.drawable.ic_account_registering);
            } else if (status.equals(RegistrationState.DISCONNECTED)) {
                statusIcon.setImageResource(R.drawable.ic_account_failed);
            } else {
                statusIcon.setImageResource(R.drawable.ic_account_not_registered);
            }
            return rowView;
        }
    }
}
