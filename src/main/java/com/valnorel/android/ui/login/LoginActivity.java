/*
 * Runs a multi-page login and account setup wizard inside a ViewPager, whose page index the
 * fragment callbacks move, using two adapters that share one LoginMainFragment. Values gathered
 * along the way are put as extras on the activity's own intent. Hostname, username and password
 * fall back to strings stored in the app preferences under login_* keys. The current page, a
 * paused flag and a QR scan flag are written to those preferences when state is saved and read
 * back on resume. Choosing a transport builds and saves the account on a worker thread, and the
 * created-account callback ends the activity with result 2007.
 */
package com.valnorel.android.ui.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.MenuItem;

import com.google.zxing.client.android.CaptureActivity;
import com.voxsun.www.R;
import com.valnorel.android.phone.ValnorelApp;
import com.valnorel.android.voipproviders.ProviderXml;

import valnorel.AccountBuilder;
import valnorel.AccountConfig;
import valnorel.AccountRecorder;
import valnorel.AppUtils;
import android.support.v7.app.ActionBar;
import valnorel.ConnectionProfile;
import android.support.v4.content.ContextCompat;
import valnorel.DetectionFragment;
import valnorel.HostnameFragment;
import valnorel.Log2;
import valnorel.LoginMainFragment;
import valnorel.AccountInfoFragment;
import valnorel.MainTabsPagerAdapter;
import valnorel.NoInternetConnectionDialog;
import android.support.annotation.NonNull;
import valnorel.OptionalParametersFragment;
import valnorel.ChooseProviderFragment;
import valnorel.SecondaryTabsPagerAdapter;
import valnorel.ServiceException;
import valnorel.SipAccountCredentials;
import valnorel.ThemedActivity;
import valnorel.VoipContext;

public class LoginActivity extends ThemedActivity implements AccountRecorder.RecorderCallback,
        DetectionFragment.DetectionListener,
        HostnameFragment.HostnameListener, LoginMainFragment.LoginListener,
        OptionalParametersFragment.OptionalParametersListener, AccountInfoFragment.NextClickListener,
        ChooseProviderFragment.ProviderChoiceListener {
    /**
     * Set only by onHostnameSubmitted; getHostname falls back to the saved preference while it is
     * null.
     */
    private String hostname;
    private LoginMainFragment loginHelper;
    private boolean showBackNavigation;
    /**
     * Default page set; onLoginSubmitted restores it even after onCreateAccountRequested switched
     * to the other set.
     */
    private SecondaryTabsPagerAdapter defaultPagerAdapter;
    /**
     * Page set shown only after onCreateAccountRequested finds a connected network.
     */
    private MainTabsPagerAdapter networkPagerAdapter;
    private ViewPager viewPager;
    private String outboundProxy;
    private String authenticationUsername;
    private boolean startedFromAccountsList = false;
    /**
     * Credentials from the first page; while this is null, username and password come from the
     * saved preferences.
     */
    private SipAccountCredentials loginData;
    /**
     * Records whether the scanner was launched; it is saved with the paused state and cleared when
     * the scan result arrives.
     */
    private boolean qrScanStarted;

    /**
     * Evaluated once when the class loads, so a later change of the debug level does not affect
     * it.
     */
    private static final boolean DBG = ValnorelApp.getDebugLevel() >= 1;

    @Override
    public void onLoginSubmitted(SipAccountCredentials loginData) {
        this.loginData = loginData;
        // The hostname is handed on only when the credentials include one.
        if (loginData.hasHostname()) {
            getIntent().putExtra("HostnameFragment.hostname", loginData.getHostname());
        }
        // Setting the default adapter again undoes a switch made by onCreateAccountRequested
        // before moving to page 1.
        viewPager.setAdapter(defaultPagerAdapter);
        viewPager.setCurrentItem(1);
    }

    @Override
    public void onCreateAccountRequested() {
        if (isNetworkAvailable()) {
            viewPager.setAdapter(networkPagerAdapter);
            viewPager.setCurrentItem(1);
        } else {
            // Without a connected network the pager stays put and a dialog is shown instead.
            NoInternetConnectionDialog dialog = new NoInternetConnectionDialog(this);
            dialog.show(getFragmentManager());
        }
    }

    @Override
    public void onQrLoginRequested() {
        startQrScan();
    }

    @Override
    public void onHostnameSubmitted(String hostname) {
        this.hostname = hostname;
        viewPager.setCurrentItem(2);
    }

    /**
     * Does nothing, so the pager stays on its current page.
     */
    @Override
    public void onFailure() {}

    @Override
    public void onAccountCreated(AccountConfig account) {
        // The wizard ends once the account is saved, so a taken name is asked about in it.
        setResult(2007, new Intent());
        finish();
    }

    /**
     * Moves to page 2 without touching the hostname field, so getHostname uses any earlier value
     * or the saved preference.
     */
    public void onHostnameSkipped() {
        viewPager.setCurrentItem(2);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow and back both go through handleBack, so both step back one page
                // before leaving.
                handleBack();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onParametersSkipped() {
        showDetection();
    }

    @Override
    public void onParametersEntered(String authenticationUsername, String outboundProxy) {
        // Kept for createAccount and also put on the intent as extras.
        this.authenticationUsername = authenticationUsername;
        this.outboundProxy = outboundProxy;
        Intent intent = getIntent();
        intent.putExtra("DetectionFragment.outbound_proxy", outboundProxy);
        intent.putExtra("DetectionFragment.authentication_username", authenticationUsername);
        showDetection();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 2008 is the request code startQrScan uses. onActivityResult runs before onResume, so
        // clearing the stored flag here stops loadAndCheckQrScanStarted from launching the scanner
        // again. Result code 2009 also wipes every login_* preference, and the activity finishes
        // for any result.
        if (requestCode == 2008) {
            qrScanStarted = false;
            SharedPreferences.Editor editor = ValnorelApp.getInstance().getPrefs().edit();
            editor.putBoolean("login_is_qr_scan_started", qrScanStarted);
            editor.apply();
            if (resultCode == 2009) {
                clearLoginPrefs();
            }
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    @Override
    public void onProviderSelected(ProviderXml provider) {
        // The chosen provider is passed on as the "provider" extra before page 3 is shown.
        getIntent().putExtra("provider", provider);
        viewPager.setCurrentItem(3);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The page is restored before the QR check; with no saved page the pager returns to page
        // 0.
        loadAndSetViewPagePosition();
        loadAndCheckQrScanStarted();
    }

    private void loadAndCheckQrScanStarted() {
        SharedPreferences prefs = ValnorelApp.getInstance().getPrefs();
        boolean startQrScanIfNeeded;
        startQrScanIfNeeded = prefs.getBoolean("login_is_qr_scan_started", false);
        if (startQrScanIfNeeded)
            startQrScan();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Page and flags go to the app preferences rather than outState, so onResume restores them
        // from there.
        saveViewPagerItem();
        savePausedState();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DBG) Log2.s("LoginActivity", "onCreate");
        setContentView(R.layout.login_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = this.getSupportActionBar();
        Intent intent = getIntent();
        if (actionBar != null) {
            // Read only when an action bar exists; otherwise it stays false and leaving goes
            // through exitToAccounts.
            showBackNavigation = intent.getBooleanExtra("extra_show_back_navigation", false);
            actionBar.show();
            actionBar.setTitle(R.string.login_activity_action_bar_title);
            if (showBackNavigation) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_action_bar_back));
            } else {
                actionBar.setDisplayHomeAsUpEnabled(false);
                // Without the up arrow the title gets a 16 dp left inset, which is 32 px at
                // density 2.0.
                setToolbarPadding(toolbar);
            }
        }

        // Saved with the paused state as login_started_from_accounts_list.
        startedFromAccountsList = intent.getBooleanExtra("extra_started_from_accounts_list", false);

        viewPager = (ViewPager) findViewById(R.id.view_pager_login_id);

        // One LoginMainFragment serves both adapters, and its listener is this activity, so its
        // LoginListener callbacks arrive here.
        loginHelper = new LoginMainFragment();
        loginHelper.setListener(this);

        defaultPagerAdapter = new SecondaryTabsPagerAdapter(this.getSupportFragmentManager(), this, loginHelper);
        networkPagerAdapter = new MainTabsPagerAdapter(this.getSupportFragmentManager(), this, loginHelper);

        viewPager.setAdapter(defaultPagerAdapter);
    }

    private void loadAndSetViewPagePosition() {
        SharedPreferences prefs = ValnorelApp.getInstance().getPrefs();
        int item = prefs.getInt("login_view_pager_item", 0);
        viewPager.setCurrentItem(item);
    }

    /**
     * Removes only login_paused; the other stored wizard values stay.
     */
    private void clearPausedFlag() {
        SharedPreferences.Editor editor = ValnorelApp.getInstance().getPrefs().edit();
        editor.remove("login_paused");
        editor.apply();
    }

    private void startQrScan() {
        Intent scanIntent = new Intent(this, CaptureActivity.class);
        // The result comes back in onActivityResult under request code 2008.
        startActivityForResult(scanIntent, 2008);
        qrScanStarted = true;
    }

    private void saveViewPagerItem() {
        SharedPreferences.Editor editor = ValnorelApp.getInstance().getPrefs().edit();
        editor.putInt("login_view_pager_item", viewPager.getCurrentItem());
        editor.apply();
    }

    private void savePausedState() {
        SharedPreferences.Editor editor = ValnorelApp.getInstance().getPrefs().edit();
        editor.putBoolean("login_paused", true);
        editor.putBoolean("login_started_from_accounts_list", startedFromAccountsList);
        editor.putBoolean("login_is_qr_scan_started", qrScanStarted);
        editor.apply();
    }

    /**
     * Removes every wizard key: the entered credentials, the optional parameters, the page, the
     * paused and accounts-list flags, and the QR scan flag.
     */
    private void clearLoginPrefs() {
        SharedPreferences.Editor editor = ValnorelApp.getInstance().getPrefs().edit();
        editor.remove("login_username");
        editor.remove("login_password");
        editor.remove("login_hostname");
        editor.remove("login_authentication_username");
        editor.remove("login_outbound_proxy");
        editor.remove("login_optional_is_checked");
        editor.remove("login_view_pager_item");
        editor.remove("login_paused");
        editor.remove("login_started_from_accounts_list");
        editor.remove("login_is_qr_scan_started");
        editor.apply();
    }

    /**
     * On a later page, back moves one page. On page 0 the login fragment may consume it first, and
     * only otherwise does the activity leave.
     */
    private void handleBack() {
        if (viewPager.getCurrentItem() > 0) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        } else if (viewPager.getCurrentItem() == 0) {
            if (loginHelper != null && !loginHelper.handleBackPressed()) {
                finishOrExit();
            }
        } else {
            finishOrExit();
        }
    }

    private void finishOrExit() {
        // With back navigation, leaving abandons the wizard and its saved progress. Without it,
        // the result 2007 with "exit_valnorel" is handed back to the caller.
        if (showBackNavigation) {
            clearLoginPrefs();
            finish();
        } else {
            exitToAccounts();
        }
    }

    private void exitToAccounts() {
        setExitResult();
        // Calls the base implementation directly, because this class's onBackPressed would route
        // back into handleBack.
        super.onBackPressed();
    }

    private void setToolbarPadding(final Toolbar toolbar) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int paddingDp = 16;
        int paddingPx = (int) (paddingDp * metrics.density);
        toolbar.setPadding(paddingPx, 0, 0, 0);
    }

    private void setExitResult() {
        Intent result = new Intent();
        result.putExtra("exit_valnorel", true);
        setResult(2007, result);
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private void showDetection() {
        Intent intent = getIntent();
        // Each value prefers what was entered in this session and falls back to the saved
        // preference.
        intent.putExtra("DetectionFragment.username", getUsername());
        intent.putExtra("DetectionFragment.password", getPassword());
        intent.putExtra("DetectionFragment.hostname", getHostname());
        viewPager.setCurrentItem(3);
    }

    private String getHostname() {
        return hostname != null ? hostname : getSavedHostname();
    }

    private String getPassword() {
        return loginData != null ? loginData.getPassword() : getSavedPassword();
    }

    private String getUsername() {
        return loginData != null ? loginData.getUsername() : getSavedUsername();
    }

    @NonNull
    private AccountConfig createAccount(ConnectionProfile connectionProfile) {
        AccountBuilder builder = new AccountBuilder(getHostname(), getPassword(),
                connectionProfile.getProtocol(), connectionProfile.getTransport(), getUsername());
        AccountConfig account = builder.createAccount(getApplicationContext());
        if(authenticationUsername != null) {
            account.setAuthenticationUser(authenticationUsername);
        }
        if(outboundProxy != null) {
            account.setOutboundProxy(outboundProxy);
        }
        return account;
    }

    /**
     * Returns null when login_hostname has not been stored; the two getters below behave the same
     * for their keys.
     */
    public static String getSavedHostname() {
        SharedPreferences prefs = ValnorelApp.getInstance().getPrefs();
        return prefs.getString("login_hostname", null);
    }

    public static String getSavedPassword() {
        SharedPreferences prefs = ValnorelApp.getInstance().getPrefs();
        return prefs.getString("login_password", null);
    }

    public static String getSavedUsername() {
        SharedPreferences prefs = ValnorelApp.getInstance().getPrefs();
        return prefs.getString("login_username", null);
    }

    @Override
    public void onTransportChosen(ConnectionProfile connectionProfile) {
        // The paused flag is dropped on the calling thread before the worker starts.
        clearPausedFlag();

        final ConnectionProfile finalProfile = connectionProfile;
        Runnable runnableCode = new Runnable() {
            @Override
            public void run() {
                if (DBG) Log2.s("LoginActivity", "Account record start");
                AccountConfig account = createAccount(finalProfile);
                // The stored wizard inputs are removed right after the account object is built and
                // before save is attempted, so they are gone whether save succeeds or throws.
                clearLoginPrefs();

                // This activity fills two parameters and implements RecorderCallback, whose
                // onAccountCreated ends the wizard.
                final AccountRecorder recorder = new AccountRecorder(account,
                        LoginActivity.this, LoginActivity.this,
                        account.getCodecList());
                try {
                    recorder.save();
                } catch (final ServiceException e) {
                    // The toast needs the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AppUtils.showQrParseError("LoginActivity", getString(R.string.toast_qr_create_account_failed), e.getMessage());
                        }
                    });
                } if (DBG) Log2.s("LoginActivity", "Account record finish");
            }
        };
        // Building and saving run on a new thread each time a transport is chosen; only the error
        // report goes back to the UI thread.
        new Thread(runnableCode).start();
    }

    /**
     * A new detection starts: certificates accepted during an earlier one are asked about again.
     */
    @Override
    public void resetProbes() {
        VoipContext.getInstance().getAcceptedCertificates().clear();
    }

    @Override
    public void onNextClicked() {
        // The account information page leads on to the provider choice. Each Next click stores
        // the current page so it can be restored on resume.
        viewPager.setCurrentItem(2);
        saveViewPagerItem();
    }
}
