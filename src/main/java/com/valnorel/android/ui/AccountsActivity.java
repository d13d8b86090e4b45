/*
 * Lists the configured accounts in a tabbed pager, one AccountListFragment per tab, and routes
 * adding and editing accounts to preference screens. The floating button and startAddAccount open
 * an add screen under request code 1, and selecting an account opens an edit screen under request
 * code 2. onActivityResult then loads the saved account from AccountDatabase and connects,
 * registers, restarts or updates it through the app's wrapper. While the activity is resumed, a
 * HandlerRegistry registration for message 101 is active, and so is a presence listener when
 * presence is available; onResume adds both and onPause removes them.
 */
package com.valnorel.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.voxsun.www.R;
import com.valnorel.android.phone.ValnorelApp;
import com.valnorel.android.preferences.ValnorelPreferenceActivityContainer;
import com.valnorel.android.ui.login.LoginActivity;

import java.lang.ref.WeakReference;

import valnorel.AccountConfig;
import valnorel.AccountListFragment;
import valnorel.AccountLimits;
import valnorel.AccountRegistry;
import valnorel.AccountDatabase;
import valnorel.ChooseProviderDialog;
import valnorel.AccountsPagerAdapter;
import valnorel.ThemeHelper;
import valnorel.AppUtils;
import valnorel.ThemedActivity;
import valnorel.HandlerRegistry;
import valnorel.Log2;
import valnorel.PresenceInfo;
import valnorel.FeatureFlags;
import valnorel.PresenceIconCache;
import valnorel.PresenceListener;
import valnorel.PresenceWatcherManager;
import valnorel.RegisteredUser;
import valnorel.ServiceException;

public class AccountsActivity extends ThemedActivity
	implements ViewPager.OnPageChangeListener, View.OnClickListener,
			PresenceListener,
			AccountListFragment.AccountSelectionListener {

	/**
	 * Read once when the class loads, so a later change to the debug level does not switch this
	 * class's logging.
	 */
	final private static boolean DBG = ValnorelApp.getDebugLevel() >= 1;

	private final static String TAG = "AccountsActivity";

	private final ValnorelApp app = ValnorelApp.getInstance();
	public AccountRegistry accountRegistry = AccountRegistry.getInstance();
	/**
	 * Set in onCreate; onActivityResult reads new and edited accounts from it.
	 */
	private AccountDatabase accountStore;

	/**
	 * Built in onCreate for message code 101. onResume adds it to the HandlerRegistry and onPause
	 * removes it, so list refreshes from it arrive only between those calls.
	 */
	private HandlerRegistry.Registration listener;

	private ViewPager viewPager;
	private AccountsPagerAdapter pagerAdapter;

	/**
	 * Shown when the account limit is reached and hidden otherwise; toggled by updateLockIcon.
	 */
	private ImageView addAccountLockIcon;

	private View presenceView;
	/**
	 * Assigned in updatePresenceIcon, and only when presence is available; onPresenceChanged sets
	 * its image.
	 */
	private ImageView presenceIcon;
	private PresenceIconCache presenceIcons = PresenceIconCache.getInstance();


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.fab:
				// When the limit is reached, the add dialog is shown instead. Otherwise the first
				// enabled resource flag picks the route: the login screen, then the provider
				// wizard, then a direct add for the current tab. Example: with both flags false
				// and tab 1 selected, startAddAccount(1, this) runs.
				if (AccountLimits.isAccountLimitReached(this)) {
					AccountLimits.showAddAccountDialog(this);
				} else {
					if (getResources().getBoolean(R.bool.show_initial_login_screen)) {
						showLoginScreen();
					} else if (getResources().getBoolean(R.bool.show_account_wizard)) {
						showAccountWizard();
					} else {
						startAddAccount(viewPager.getCurrentItem(), this);
					}
				}
				break;
			// The presence row only gets this activity as its click listener in
			// updatePresenceIcon, when presence is available.
			case R.id.set_presence:
				Intent i = new Intent(this, SetUserPresenceActivity.class);
				startActivity(i);
		}
	}

	public void showAccountWizard() {
		int selectedTab = viewPager.getCurrentItem();
		// Hands the pager's selected tab index to the provider dialog.
		ChooseProviderDialog wizard = new ChooseProviderDialog(this, selectedTab);
		wizard.show(getFragmentManager());
	}

	@Override
	public void onPresenceChanged(PresenceInfo presence) {
		// The passed presence is not used; the icon follows the user's own status, read back from
		// PresenceWatcherManager.
		presenceIcon.setImageResource(presenceIcons.
				getSelectorForStatus(PresenceWatcherManager.getInstance().getOwnPresence().status));
	}

	@Override
	public void onListChanged() {
		updateLockIcon();
	}

	@Override
	public void onAccountSelected(AccountConfig account, int preferenceFragmentTag) {
		Intent intent = new Intent(this, ValnorelPreferenceActivityContainer.class);
		intent.putExtra("PreferenceFragmentTag", preferenceFragmentTag);
		intent.putExtra("com.voxsun.www.ui.preferences.accountpreferences.extra.action",
				"com.voxsun.www.ui.preferences.accountpreferences.action.edit");

		// An id of -1 leaves EXTRA_UID unset; the result handler then reads -1 by default and
		// skips the update.
		if (account.getAccountId() != -1) {
			intent.putExtra(Intent.EXTRA_UID, account.getAccountId());
		}

		// Request code 2 sends the result to the edit branch of onActivityResult.
		startActivityForResult(intent, 2);
	}

    /************************** ViewPager implementation **************************/
	@Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {		
	}

    @Override
    public void onPageSelected(int position) {
        //update account list on tab selection
        Fragment[] fragments = pagerAdapter.getFragments();
        // Each fragment must be an AccountListFragment, or the cast throws ClassCastException.
        for (Fragment f : fragments) {
            ((AccountListFragment) f).refreshList();
        }
    }

    @Override
	public void onPageScrollStateChanged(int state) {
		
	}
    /**************************************************************************/

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (DBG) {
			Log2.debug(TAG, "onCreate start");
		}
        setContentView(R.layout.account_list);
		setTitle(R.string.config_label_accounts);
        accountStore = AccountDatabase.getInstance();
		
		AccountsHandler handler = new AccountsHandler(this);

		// The handler holds the activity only weakly; the registration ties it to message code
		// 101, which triggers refreshAccounts.
		listener = new HandlerRegistry.Registration(
                101, handler);
		presenceView = findViewById(R.id.set_presence);

        viewPager = (ViewPager) findViewById(R.id.viewpager);

        pagerAdapter = new AccountsPagerAdapter(getSupportFragmentManager(), this);

        // Gives every fragment from the adapter this activity as its selection listener before the
        // pager receives the adapter.
        registerListeners();

        viewPager.setAdapter(pagerAdapter);
		viewPager.addOnPageChangeListener(this);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.accounts_sliding_tabs);
        // The tab strip and floating button may be absent from the layout, so both are
        // null-checked.
        if (tabLayout != null) {
            tabLayout.setupWithViewPager(viewPager);
            tabLayout.setSelectedTabIndicatorHeight(getResources().getDimensionPixelSize(R.dimen.tab_selected_underline_height));
        }

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        if (fab != null) {
            fab.setOnClickListener(this);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        ThemeHelper.setupHomeUpIndicator(getSupportActionBar(), this);

        if (DBG) {
			Log2.debug(TAG, "onCreate finish");
		}

		addAccountLockIcon = (ImageView) findViewById(R.id.add_account_lock);
	}

	@Override
	public boolean onSupportNavigateUp() {
		// Up navigation just closes this screen rather than opening a parent activity.
		finish();
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		case 1:
			if (resultCode == RESULT_OK) {
				AccountConfig account = null;
                // No id is read from the result; the store's sequence number for "account" is
                // taken as the id of the newly saved account. An account enabled on start is
                // connected, otherwise it is only registered. Lists refresh even when the wrapper
                // throws, because the exception is caught and logged.
                long accountId = accountStore.getSequenceNumber("account");
                account = accountStore.getAccountById(accountId);
                try {
                    if (account.isEnableOnStart()) {
                        app.wrapper.connectAccount(account);
                    } else {
                        app.wrapper.registerAccount(account);
                    }
                }
                catch (ServiceException e) {
					AppUtils.logException("AccountsActivity", e);
                }
                refreshAccounts();
			}
			break;

		case 2:
			if (resultCode == RESULT_OK) {
				// Only accounts that already have a registered user are touched. An
				// auto-registering account is stopped and connected again. Otherwise its codec
				// list is reloaded from the store and the changes are applied in place.
				int uid = data.getIntExtra(Intent.EXTRA_UID, -1);
				
				if (uid != -1) {
					AccountConfig account = accountStore.getAccountById(uid);
					AccountConfig old_account = null;
					
					RegisteredUser user = accountRegistry.findInfoByAccountId(uid);
					
					if (user != null) {
						if (user.isAutoRegister()) {
                            try {
                                app.wrapper.stopAccount(account, true, true, false);
                                app.wrapper.connectAccount(account);
                            }
                            catch (ServiceException e) {
								AppUtils.logException("AccountsActivity", e);
                            }
						} else {
                            try {
                                old_account = accountStore.getAccountById(uid);
                                account.setCodecList(accountStore.getAllCodecsForAccount(old_account.getAccountId()));
                                app.wrapper.applyAccountChanges(account);
                            }
                            catch (ServiceException e) {
								AppUtils.logException("AccountsActivity", e);
                            }
						}
					}
				}
			}
		}
	}
    
	@Override
	protected void onPause() {
		super.onPause();
		// Paired with onResume: the 101 registration stops here, and so does the presence listener
		// when presence is available.
		HandlerRegistry.getInstance().removeRegistration(listener);
		if (FeatureFlags.isPresenceAvailable()) {
			PresenceWatcherManager.getInstance().removeListener(this);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		HandlerRegistry.getInstance().addRegistration(listener);

		if (DBG) {
			Log2.debug(TAG, "onResume");
		}

        // Re-adds the presence listener that onPause removed.
        updatePresenceIcon();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // While "login_paused" is true, every resume reopens the login screen.
        if (prefs.getBoolean("login_paused", false)) {
            showLoginScreen();
        }
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (DBG) {
			Log2.debug(TAG, "onDestroy");
		}
	}

    private void showLoginScreen() {
        Intent loginInit = new Intent(this, LoginActivity.class);
        loginInit.putExtra("extra_show_back_navigation", true);
        loginInit.putExtra("extra_started_from_accounts_list", true);
        // Request code 2006 has no branch in onActivityResult, so its result is ignored here.
        startActivityForResult(loginInit, 2006);
    }

    private void registerListeners() {
        int fragments = pagerAdapter.getCount();
        for (int i = 0; i < fragments; i++) {
            ((AccountListFragment) pagerAdapter.getFragment(i)).setAccountSelectionListener(this);
        }
    }

	private void refreshAccounts() {
        int fragments = pagerAdapter.getCount();
        for (int i = 0; i < fragments; i++) {
            ((AccountListFragment) pagerAdapter.getFragment(i)).refreshList();
        }
	}

    private void updateLockIcon() {
        if (AccountLimits.isAccountLimitReached(this)) {
            addAccountLockIcon.setVisibility(View.VISIBLE);
        } else {
            addAccountLockIcon.setVisibility(View.GONE);
        }
    }

	private void updatePresenceIcon() {
		if (FeatureFlags.isPresenceAvailable()) {
			PresenceWatcherManager presenceManager = PresenceWatcherManager.getInstance();
			presenceManager.addListener(this);

			presenceIcon = (ImageView) findViewById(R.id.set_presence_icon);
			presenceIcon.setImageResource(presenceIcons.getSelectorForStatus(presenceManager.getOwnPresence().status));
			
			if (presenceView != null) {
				presenceView.setOnClickListener(this);
				presenceView.setVisibility(View.VISIBLE);
			}
		} else {
			if (presenceView != null) {
				presenceView.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * The tab index picks the account type. Index 0 opens the add screen with fragment tag 111
	 * when SIP is available, and index 1 uses tag 112 when IAX is available. An unavailable type
	 * shows a toast, and any other index returns with nothing started. Example: switcher 1 with
	 * iax_account_available false only shows the IAX toast. The add result comes back under
	 * request code 1.
	 */
	public static void startAddAccount(int switcher, Activity activity) {
		Intent intent = null;

		boolean sipAccountStatus =
				activity.getResources().getBoolean(R.bool.sip_account_available);
		boolean iaxAccountStatus =
				activity.getResources().getBoolean(R.bool.iax_account_available);

		switch(switcher) {
		case 0:
			if (sipAccountStatus)
			{
				intent = new Intent(activity, ValnorelPreferenceActivityContainer.class);
				intent.putExtra("PreferenceFragmentTag", 111);
			}
			else
			{
				Toast.makeText(activity,
						activity.getString(R.string.sip_account_not_enabled),
						Toast.LENGTH_SHORT)
						.show();
				return;
			}
			break;
		case 1:
			if (iaxAccountStatus)
			{
				intent = new Intent(activity, ValnorelPreferenceActivityContainer.class);
				intent.putExtra("PreferenceFragmentTag", 112);
			}
			else
			{
				Toast.makeText(activity,
						activity.getString(R.string.iax_account_not_enabled),
						Toast.LENGTH_SHORT)
						.show();
				return;
			}
			break;
		default:
			return;
		}

		// Reached only with intent set, because every other path returns above.
		intent.putExtra("com.voxsun.www.ui.preferences.accountpreferences.extra.action",
				"com.voxsun.www.ui.preferences.accountpreferences.action.add");
		activity.startActivityForResult(intent, 1);
	}

    /**
     * Keeps only a weak reference to the activity, so queued messages do not keep it reachable.
     */
    static class AccountsHandler extends Handler {
        private WeakReference<AccountsActivity> activityRef;
        
        AccountsHandler(AccountsActivity ctx) {
            activityRef = new WeakReference<AccountsActivity>(ctx);
        }
        
        public void handleMessage(Message msg) {
			AccountsActivity ctx = activityRef.get();
			
            switch(msg.what) {
        	case 101:
				// Message 101 reloads every tab's list; other codes are ignored.
				ctx.refreshAccounts();
				break;
        	default:
        		break;
            }
        }
    }
}
