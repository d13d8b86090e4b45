/*
 * Login screen for first launch: it checks the username and password fields, saves the
 * credentials, then either starts remote provisioning through a retained headless fragment or
 * builds one account from resource defaults. Both paths end in onAccountList, which saves each
 * account, and the recorder and provisioning callbacks then close the progress dialog and either
 * finish the activity or show an error. Validation and provisioning error texts are kept in fields
 * and in the saved instance state, so they come back after the activity is recreated. An exit
 * broadcast received by FinishReceiver closes the screen.
 */
package com.valnorel.android.external;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.voxsun.www.R;
import com.valnorel.android.ui.DeactivateApplicationActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import valnorel.AccountBuilder;
import valnorel.AccountConfig;
import valnorel.AccountRecorder;
import valnorel.AppUtils;
import valnorel.ExitIntent;
import valnorel.ForwardingProvisioningHandler;
import valnorel.ProgressDialogFragment;
import valnorel.Protocol;
import valnorel.ProvisioningErrorDialog;
import valnorel.ProvisioningHeadlessFragment;
import valnorel.ProvisioningPrefs;
import valnorel.ServiceException;
import valnorel.ThemedActivity;
import valnorel.TransportType;

public class FirstLaunch extends ThemedActivity implements View.OnClickListener,
        ProvisioningHeadlessFragment.ProvisioningListener, AccountRecorder.RecorderCallback {

    private TextView errorMessageView;
    private EditText usernameField;
    private EditText passwordField;
    private Button logInButton;
    Button cancelButton;
    private Button signUpButton;
    /**
     * Set only by checkRequiredField to the first empty field in check order, so focus goes to the
     * username before the password.
     */
    private EditText firstEmptyField;
    /**
     * Comma-joined names of the empty fields, or null when validation passed; hasErrorMessage
     * tests only for null.
     */
    private String errorMessage;
    private ProvisioningHeadlessFragment provisioningFragment;
    private Map<Integer, Map<String, String>> provisioningErrors = new HashMap<Integer, Map<String, String>>();
    /**
     * Error text shown in errorMessageView, with any prefix up to the first ':' removed, or null
     * when there is none.
     */
    private String provisioningError;
    private FinishReceiver finishReceiver;

    @Override
    public void onAccountList(List<AccountConfig> accounts) {
        if (accounts != null) {
            try {
                for (AccountConfig account : accounts) {
                    new AccountRecorder(account, this, this, account.getCodecList()).save();
                }
            } catch (SQLiteException e) {
                onError(e, e.getMessage());
            } catch (ServiceException e) {
                onError(e, getString(R.string.toast_qr_create_account_failed));
            }
        }
    }

    @Override
    public void onAccountCreated(AccountConfig account) {
        showAccountCreated(account);
        dismissProgressDialog();
        finish();
    }

    @Override
    public void onFailure() {
        dismissProgressDialog();
        finish();
    }

    @Override
    public void onError(Exception e, String message) {
        dismissProgressDialog();
        // Without a colon, indexOf returns -1, substring(0, 0) is empty, and replacing "" with ""
        // leaves the message as it was.
        if (errorMessageView != null) {
            // Strip everything up to and including the first ':' (e.g. an exception class prefix)
            provisioningError = message.replace(message.substring(0, message.indexOf(':') + 1), "").trim();
            showProvisioningError();
        }
    }

    @Override
    public void onUnavailableValues(Map<Integer, Map<String, String>> provisioningErrors) {
        this.provisioningErrors = provisioningErrors;
        showProvisioningErrorDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.provisioning_layout);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Runs before the views exist; the fragment reports back only through the handler
        // callbacks.
        setupProvisioningFragment();

        findViews();
        setClickListeners();

        // findViews must already have run, because both show methods write to errorMessageView.
        if (savedInstanceState != null) {
            errorMessage = savedInstanceState.getString("error_message_key");
            provisioningError = savedInstanceState.getString("provisioning_error");
            if (hasErrorMessage()) {
                showEmptyFieldError();
            }

            if (provisioningError != null) {
                showProvisioningError();
            }
        }

        // Unregistered in onDestroy, so each create registers it once and each destroy removes it
        // once.
        finishReceiver = new FinishReceiver();
        IntentFilter filter = new IntentFilter(ExitIntent.getExitAction());
        registerReceiver(finishReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(finishReceiver);
    }

    protected void showAccountCreated(AccountConfig account) {
        Toast.makeText(this, getString(R.string.toast_qr_account_create_success, account.getName()), Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("error_message_key", errorMessage);
        outState.putString("provisioning_error", provisioningError);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.existing_user_dialog_log_in_button:
                String username, password;

                // Username is checked before password, so with both empty the message lists the
                // username hint first and focus goes to the username field.
                resetAndValidateFields();

                if (hasErrorMessage()){
                    showEmptyFieldError();
                    return;
                }

                username = usernameField.getText().toString().trim();
                password = passwordField.getText().toString().trim();

                // Saved before either path, so the provisioning fragment can use the stored
                // credentials.
                ProvisioningPrefs.saveCredentials(this, username, password);

                if (isProvisioningEnabled()) {
                    // Provisioning runs in the fragment; its result comes back later through
                    // onAccountList, onUnavailableValues, onError or onFailure, and the dialog
                    // shown here is closed by those callbacks.
                    provisioningFragment.startProvisioning();
                    showProgressDialog();
                } else {
                    createAccount(username, password);
                }
                // Clears the stored texts so a recreated activity does not show them again;
                // errorMessageView keeps whatever it already shows.
                clearErrors();
                break;
            case R.id.cancel:
                onBackPressed();
                break;
                case R.id.signup:
                    String lang = Locale.getDefault().getLanguage();
                    // Only the language "fr" picks the French offers page; every other locale gets
                    // the English one.
                    String url = lang.equals("fr") ? "https://www.telco.example/les-offres-telephonie/" : "https://www.telco.example/en/telephony-offers/";
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    break;
            default:
                break;
        }
    }

    private void createAccount(String username, String password) {
        // Host, protocol and transport come from string resources; only the username and password
        // come from the form.
        AccountConfig account = new AccountBuilder(
                getString(R.string.host_def_val),
                password,
                Protocol.fromString(getString(R.string.default_account_prototype)),
                TransportType.fromName(getString(R.string.transport_type_default)),
                username)
                .createAccount(getApplicationContext());

        // Wrapped in a one-item list so the direct path saves and reports errors the same way as
        // provisioning.
        List<AccountConfig> accounts = new ArrayList<AccountConfig>();
        accounts.add(account);
        onAccountList(accounts);
    }

    private boolean isProvisioningEnabled() {
        return getResources().getBoolean(R.bool.enable_provisioning);
    }

    private void clearErrors(){
        errorMessage = null;
        provisioningError = null;
    }

    private void showProvisioningError() {
        errorMessageView.setText(provisioningError);
        errorMessageView.setVisibility(View.VISIBLE);
    }

    private void setupProvisioningFragment() {
        FragmentManager fragmentManager = getFragmentManager();
        // Looked up by tag so a recreated activity reuses the retained instance and any
        // provisioning already running; only a newly created fragment gets a handler.
        provisioningFragment = (ProvisioningHeadlessFragment) fragmentManager
                .findFragmentByTag("ProvisioningHeadlessFragment");
        if (provisioningFragment == null) {
            provisioningFragment = new ProvisioningHeadlessFragment();
            provisioningFragment.setHandler(new ForwardingProvisioningHandler(this));
            fragmentManager.beginTransaction()
                    .add(provisioningFragment, "ProvisioningHeadlessFragment")
                    .commit();
        }
    }

    private boolean hasErrorMessage() {
        return errorMessage != null;
    }

    private void showEmptyFieldError(){
        errorMessageView.setText(getString(R.string.new_user_dialog_empty_field_msg, errorMessage));
        errorMessageView.setVisibility(View.VISIBLE);

        // Null when no field was empty, for example after state restore, and then focus stays
        // where it is.
        if(firstEmptyField != null){
            firstEmptyField.setFocusableInTouchMode(true);
            firstEmptyField.requestFocus();
        }
    }

    private void findViews() {
        errorMessageView = (TextView) findViewById(R.id.error_msg);
        usernameField = (EditText) findViewById(R.id.existing_user_dialog_user);
        passwordField = (EditText) findViewById(R.id.existing_user_dialog_password);
        logInButton = (Button) findViewById(R.id.existing_user_dialog_log_in_button);
        cancelButton = (Button) findViewById(R.id.cancel);
        signUpButton = (Button) findViewById(R.id.signup);
    }

    private void setClickListeners() {
        logInButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        signUpButton.setOnClickListener(this);
    }

    private void showProvisioningErrorDialog() {
        ProvisioningErrorDialog cpUserDialog = new ProvisioningErrorDialog(provisioningErrors);
        cpUserDialog.builder().setTitle(getString(R.string.provisioning_error_dialog_title));
        cpUserDialog.show(getFragmentManager());
    }

    private void checkRequiredField(EditText field) {
        String userInput = field.getText().toString().trim();
        String missingFieldName;

        // Any field other than the username field counts as the password field. Example: both
        // fields empty gives errorMessage as the username hint, then ", ", then the password hint.
        if (userInput == null || userInput.equals("")) {
            if (field.getId() == R.id.existing_user_dialog_user) {
                missingFieldName = getString(R.string.login_username_hint);
            } else {
                missingFieldName = getString(R.string.login_password_hint);
            }

            if (errorMessage == null) {
                errorMessage = missingFieldName;
            } else {
                errorMessage = (new StringBuilder()).append(errorMessage).append(", ").append(missingFieldName)
                        .toString();
            }

            if(firstEmptyField == null){
                firstEmptyField = field;
            }
        }
    }

    private void resetAndValidateFields() {
        errorMessage = null;
        firstEmptyField = null;
        checkRequiredField(usernameField);
        checkRequiredField(passwordField);
    }

    private void showProgressDialog(){
        // Added by tag so dismissProgressDialog can find it later; when none is shown, dismissing
        // does nothing.
        getFragmentManager().beginTransaction()
                .add(new ProgressDialogFragment(), "ProgressDialogFragment")
                .commit();
    }

    private void dismissProgressDialog(){
        FragmentManager fm = getFragmentManager();
        Fragment fragment = fm.findFragmentByTag("ProgressDialogFragment");
        if (fragment != null){
            fm.beginTransaction()
                    .remove(fragment)
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The whole app exits unless deactivation is in progress.
        if (!DeactivateApplicationActivity.isDeactivationActive()) {
            AppUtils.exitApp();
        }
    }

    class FinishReceiver extends BroadcastReceiver {
        /**
         * An inner class, so finish() here closes the enclosing activity.
         */
        private FinishReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    }
}
