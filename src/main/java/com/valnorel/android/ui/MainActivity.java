/*
 * Runs the app's main screen. A one-second splash leads into a startup chain of privacy policy,
 * what's new and login screens, each started for a result and continued in onActivityResult, and
 * that chain ends in showMainScreen. The main screen shows a tabbed ListsFragment, a navigation
 * drawer with an account header and an optional banner, and a floating action button. The dialpad,
 * the toolbar search field and the search fragments share dialpadShown, inSearchMode and
 * searchQuery: typed text or dialpad digits become the query, and showing or hiding the dialpad
 * drives the FAB, the list fade and the search state. stateSaved is set in onSaveInstanceState and
 * cleared in onResume, and while it is set, fragment transactions and back presses are skipped.
 * Broadcast receivers finish or recreate the activity, and a registered handler refreshes the
 * account header.
 */
package com.valnorel.android.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.voxsun.www.R;
import com.valnorel.android.billing.v3.ui.PremiumFeaturesActivity;
import com.valnorel.android.contacts.PhoneFavoriteSquareTileView;
import com.valnorel.android.context.ActionBroadcastReceiver;
import com.valnorel.android.context.database.model.AudioQualityDataParcel;
import com.valnorel.android.dialpad.DialpadFragment;
import com.valnorel.android.phone.ValnorelApp;
import com.valnorel.android.ui.login.LoginActivity;
import com.valnorel.android.ui.privacy.PrivacyPolicyAndTermsActivity;
import com.valnorel.android.ui.whatsnew.WhatsNewActivity;
import com.valnorel.android.widget.BackAwareEditText;
import com.valnorel.android.widget.SearchEditTextLayout;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import valnorel.BaseFragment;
import valnorel.DragDropController;
import valnorel.OnListFragmentScrolledListener;
import valnorel.OnPhoneNumberPickerActionListener;
import valnorel.OnDragDropListener;
import valnorel.RegularSearchFragment;
import valnorel.SearchFragment;
import valnorel.ContactsCacheUpdater;
import valnorel.NumberNormalizer;
import valnorel.SmartDialSearchFragment;
import valnorel.SmartDialSearchController;
import valnorel.FavoritesFragment;
import valnorel.UiUtils;
import valnorel.HandlerRegistry;
import valnorel.QuitValnorelManager;
import valnorel.TabFactory;
import valnorel.ExitIntent;
import valnorel.DefaultActionList;
import valnorel.SettingsListAdapter;
import valnorel.ListsFragment;
import valnorel.RegularSearchController;
import valnorel.ConversationSearchTab;
import valnorel.DefaultStartupActions;
import valnorel.SearchController;
import valnorel.ActiveTrackingActivity;
import valnorel.PolicyInfo;
import valnorel.PrivacyPolicyFetcher;
import valnorel.AccountCache;
import valnorel.AccountLimits;
import valnorel.VersionCheck;
import valnorel.ViewAnimations;
import valnorel.AnimationHelper.AnimationListenerAdapter;
import valnorel.LayoutSettings;
import valnorel.FontCache;
import valnorel.ConfigHolder;
import valnorel.Log2;
import valnorel.AppUtils;
import valnorel.ThemeColorResolver;
import valnorel.DrawableTinter;
import valnorel.SearchToolbarController;
import valnorel.FabController;
import valnorel.RippleBuilder;
import valnorel.MessageDialog;
import valnorel.DownloadValnorelDialog;
import valnorel.RegisteredUser;
import valnorel.RegistrationState;
import valnorel.FeatureFlags;
import android.support.v4.content.ContextCompat;
import android.annotation.TargetApi;
import valnorel.AccountConfig;
import valnorel.ActivityLookup;
import valnorel.AccountDatabase;

public class MainActivity extends ActiveTrackingActivity implements
        ViewPager.OnPageChangeListener, DrawerLayout.DrawerListener, View.OnClickListener,
        DialpadFragment.DialpadHost, DialpadFragment.DigitsListener, OnListFragmentScrolledListener,
        OnPhoneNumberPickerActionListener, OnDragDropListener, SearchFragment.Listener,
        FavoritesFragment.Listener, PrivacyPolicyFetcher.PolicyListener, SearchToolbarController.ToolbarHost {

    /**
     * Both flags are read once, when the class loads. A debug level of 1 or more turns on the
     * start and finish logs, and 2 or more also turns on the numbered checkpoint logs in onCreate.
     */
    private static final boolean DBG = ValnorelApp.getDebugLevel() >= 1;
    private static final boolean verboseLogging = ValnorelApp.getDebugLevel() >= 2;

    /**
     * Static, so it outlives any one instance in the process. While true, onCreate runs the
     * one-second splash task before the privacy check. The task clears it once the check has run,
     * and FinishReceiver sets it again so the next launch shows the splash.
     */
    private static boolean splashPending = true;

    private Toolbar toolbar; //main toolbar

    private BackAwareEditText searchEditText; //edit text inside the toolbar for search
    private SearchToolbarController searchLayoutController;
    private SearchController searchFragment;


    private final ValnorelApp app = ValnorelApp.getInstance();

    private boolean showPrivacyPolicy;
    /**
     * Set in onPause and cleared in onResume. refreshAccountHeader reads it to skip the balance
     * fetch while the screen is in the background.
     */
    private boolean paused = false;

    /**
     * Holds the configIndex of the drawer row that was tapped. It is acted on only in
     * onDrawerClosed.
     */
    private int selectedConfigIndex;

    /**
     * Set by a drawer row click and cleared in onDrawerClosed, so the chosen action starts only
     * after the drawer has finished closing, and a close without a click does nothing.
     */
    private boolean pendingDrawerSelection;

    private ActionBar supportActionBar;

    private ImageButton floatingActionButton; //the main fab

    private boolean isLandscape;

    private View mainContainer;
    private View fabContainer;
    private View splashView;

    private FrameLayout mainFrame;

    private DrawerLayout drawerLayout;
    private ListView navigationList;
    private ActionBarDrawerToggle drawerToggle;

    private ListsFragment listsFragment;

    private Animation dialpadSlideIn;
    private Animation dialpadSlideOut;

    private FabController fabController;

    private DialpadFragment dialpadFragment;

    /**
     * Updated in onPageSelected only after refreshTab has compared it, so during that comparison
     * it still names the tab being left.
     */
    private int currentTab; //The tab that is selected in the ListsFragment

    private BalanceTextView balanceView;
    private TextView accountNameView;
    private TextView accountStatusView;

    private boolean inSearchMode = false; //If the activity is in search mode
    /**
     * Restored from the saved state. While it is set, onAttachFragment leaves the restored dialpad
     * visible, and the next onResume shows it without animation and then clears the flag.
     */
    private boolean dialpadWasShown;
    private boolean dialpadShown;
    private boolean keyboardVisible = false;
    /**
     * Set when drawer action 17 runs. The next onResume reads it and calls recreate().
     */
    private boolean recreateOnResume = false;
    /**
     * True from onSaveInstanceState until the next onResume. While true, showDialpad, startSearch,
     * closeSearch and hideDialpadFragment commit no fragment transactions, and onBackPressed does
     * nothing.
     */
    private boolean stateSaved;

    private String searchQuery; //The current search query -- usually the value of the search text box
    /**
     * Only written to and read back from the saved instance state.
     */
    private int searchType;

    private FinishReceiver finishReceiver;
    private ThemeChangeReceiver themeReceiver;
    /**
     * Static and replaced on every onCreate. It reaches the activity only through a WeakReference,
     * and it is the handler passed to the HandlerRegistry registration.
     */
    private static MainActivityHandler mainHandler;
    private MainActivityCallback callback;
    /**
     * The splash delay task. Its stopped flag is set in onSaveInstanceState and onDestroy and
     * cleared in onResume, which decides whether its result may run the privacy check.
     */
    PrivacyPolicyLoadTask loadTask;
    private PolicyInfo privacyPolicy;
    private ViewFlipper bannerFlipper;
    private HandlerRegistry.Registration busRequest;
    /**
     * Guards registerBusListener against adding a second registration. unregisterBusListener
     * resets it.
     */
    private boolean listening = false;

    @Override
    public boolean isDialpadShown() {
        return dialpadShown;
    }

    @Override
    public int getDialpadHeight() {
        // Before a DialpadFragment has attached, the height is reported as 0.
        return (dialpadFragment != null) ? dialpadFragment.getDialpadHeight() : 0;
    }

    /**
     * Fills the drawer header from the default account in AccountCache and from the registration
     * record found by that account's id. FAILED, DISCONNECTED, NOT_REGISTERED and REGISTERING all
     * show the offline text in the failed color. Only READY shows the online text in the theme
     * color and fetches the balance. With no default account or no record, showNoAccount runs.
     * Called from onCreate, on every drawer slide, after an account is picked and on handler
     * message 101.
     */
    public void refreshAccountHeader(){
        final AccountConfig config = AccountCache.getInstance()
                .getDefaultAccount();
        if (config != null) {
            accountNameView.setText(ActivityLookup.formatName(config.getName()));

            // The typeface comes from FontCache each time the header is refreshed.
            final Typeface typeface = FontCache.getTypeface(this, "fonts/Roboto-Light.ttf");
            accountNameView.setTypeface(typeface);
            final RegisteredUser user = app.core
                    .findInfoByAccountId(config.getAccountId());

            if (user != null) {
                final RegistrationState registrationState = user.getStatus();

                switch (registrationState) {
                    case FAILED:
                    case DISCONNECTED: {
                        accountStatusView.setTextColor(
                                ContextCompat.getColor(this,
                                        R.color.user_failed));
                        accountStatusView
                                .setText(R.string.account_status_offline);
                        // In the failed and disconnected states, a network that callManager does
                        // not allow replaces the offline text with the wrong-network text, and the
                        // failed color stays.
                        if (!app.callManager.isNetworkAllowed()) {
                            accountStatusView.setText(
                                    R.string.wrong_wireless_network_type);
                        }
                        break;
                    }

                    case NOT_REGISTERED: {
                        accountStatusView.setTextColor(
                                ContextCompat.getColor(this,
                                        R.color.user_failed));
                        accountStatusView
                                .setText(R.string.account_status_offline);
                        break;
                    }

                    case READY: {
                        accountStatusView.setTextColor(
                                ThemeColorResolver.getInstance().getColor(R.color.user_ready));
                        accountStatusView
                                .setText(R.string.account_status_online);
                        // While paused, no balance fetch starts, so refreshes triggered by handler
                        // messages in the background do not fetch.
                        if (!paused) {
                            balanceView.fetchBalance(user);
                        }
                        break;
                    }

                    case REGISTERING: {
                        accountStatusView.setTextColor(
                                ContextCompat.getColor(this,
                                        R.color.user_failed));
                        accountStatusView
                                .setText(R.string.account_status_offline);
                        break;
                    }
                }
            } else {
                showNoAccount();
            }
        } else {
            showNoAccount();
        }
    }

    @Override
    public boolean isSearchVisible() {
        return inSearchMode;
    }

    @Override
    public boolean isInlineSearch() {
        // True for any non-empty query, so "5" counts as inline search. A null or empty query
        // gives false.
        return !TextUtils.isEmpty(searchQuery);
    }

    @Override
    public Toolbar getToolbar() {
        return toolbar;
    }

    @Override
    public boolean shouldShowToolbar() {
        // The toolbar is reported as shown whenever it was found in the layout.
        return toolbar != null;
    }

    @Override
    public void onClick(View v) {
        // Dispatches clicks for the FAB, the banner flipper and the account name. onCreate and
        // onResume register this activity as their listener.
        switch (v.getId()) {
            case R.id.floating_action_button:
                final ListsFragment lists = listsFragment;

                // The current tab's fragment gets the tap first. Only when handleTap returns false
                // and the dialpad is hidden does the dialpad open, with animation.
                if (!lists.getCurrentFragment().handleTap() && !dialpadShown) {
                    showDialpad(true);
                }
                break;
            case R.id.viewFlipper:
                // Tapping the banner opens the premium features screen and closes the drawer
                // behind it.
                startActivity(new Intent(this, PremiumFeaturesActivity.class));
                drawerLayout.closeDrawers();
                break;
            case R.id.account_name_id:
                final AccountCache accountCache = AccountCache
                        .getInstance();

                // The account picker opens only when at least one account is cached. Its result
                // comes back under request code 1, which onActivityResult uses to switch the
                // default account.
                if (accountCache.size() != 0) {
                    final Intent nextActivity = new Intent(
                            getApplicationContext(),
                            AccountSelectionActivity.class);
                    nextActivity.putExtra("extra_show_default_account", true);
                    nextActivity.putExtra("extra_show_account_status",
                            true);
                    nextActivity.putExtra("extra_title",
                            getString(R.string.select_voicemail_account));
                    startActivityForResult(nextActivity, 1);
                }
                break;
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        if (fragment instanceof DialpadFragment) {
            dialpadFragment = (DialpadFragment) fragment;
            // A restored dialpad is hidden at once unless it is shown now or was shown before the
            // restore. This keeps it out of view until showDialpad reveals it.
            if (!dialpadShown && !dialpadWasShown) {
                final FragmentManager fragmentManager = getFragmentManager();
                final FragmentTransaction transaction = fragmentManager
                        .beginTransaction();
                transaction.hide(dialpadFragment);
                transaction.commit();
            }
            // Each attach installs a new DialpadCallback, which decides between the slide-in and
            // direct placement and hides the dialpad after a call is placed.
            dialpadFragment.setDialpadListener(new MainActivity.DialpadCallback());
        } else if (fragment instanceof SmartDialSearchFragment) {
            ((SmartDialSearchFragment) fragment).setListener(this);
        } else if (fragment instanceof SearchFragment) {
            ((RegularSearchFragment) fragment).setListener(this);
        } else if (fragment instanceof ListsFragment) {
            // Many methods read listsFragment without a null check, so they depend on this attach
            // having happened first. The page listener routes ViewPager events to onPageScrolled
            // and onPageSelected.
            listsFragment = (ListsFragment) fragment;
            listsFragment.setOnPageChangeListener(this);
        }
    }

    @Override
    public void onListFragmentScrollStateChange(int state) {
        // When the reported scroll state equals 1, the dialpad slides away with its digits kept
        // and the keyboard is closed.
        if (state == 1) {
            hideDialpad(true, false);
            LayoutSettings.hideKeyboard(mainFrame);
        }
    }

    @Override
    public void onListFragmentScroll(int i, int i1, int i2) {

    }

    /**
     * Moves the FAB with the pager. In left-to-right portrait on page 0, the offset follows
     * positionOffset, so halfway to page 1 passes 0.5. In right-to-left on page 1 it is mirrored,
     * so 0.3 becomes 0.7. Any other non-zero page pins it at 1. Page 0 in landscape or in
     * right-to-left leaves it unchanged.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset,
                  int positionOffsetPixels) {
        boolean rtl = false;
        // Layout direction is checked only on Jelly Bean MR1 and later. Earlier versions are
        // treated as left-to-right.
        if (VersionCheck.isAtLeastJellyBeanMr1()) {
            rtl = LayoutSettings.isRtl();
        }

        if (!rtl && position == 0 && !isLandscape)
            fabController.setScrollOffset(positionOffset);
        else if (rtl && position == 1 && !isLandscape)
            fabController.setScrollOffset(1 - positionOffset);
        else if (position != 0) {
            fabController.setScrollOffset(1);
        }
    }

    @Override
    public void onPageSelected(int i) {
        // refreshTab must run before currentTab is updated, because it stops the recent-calls
        // queries only when that is the tab being left. Afterwards the newly current tab's
        // fragment takes over the FAB. closeSearch also calls this to restore the binding.
        refreshTab();
        currentTab = listsFragment.getLogicalPosition();

        listsFragment.getCurrentFragment().bindButton(this, floatingActionButton);
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    @Override
    public void onDragStarted(int word, int dx, PhoneFavoriteSquareTileView view) {
        // The remove target is shown for the duration of a drag and hidden again in
        // onDragFinished.
        listsFragment.setRemoveViewVisible(true);
    }

    @Override
    public void onDragHovered(int word, int dx, PhoneFavoriteSquareTileView view) {

    }

    @Override
    public void onDragFinished(int word, int dx) {
        listsFragment.setRemoveViewVisible(false);
    }

    @Override
    public void onDroppedOnRemove() {

    }

    @Override
    public void setDragDropController(DragDropController controller) {
        // The remove target inside ListsFragment receives the controller, so a drop on it can be
        // handled there.
        listsFragment.getRemoveView().setDragDropController(controller);
    }

    @Override
    public void showAllContactsTab() {
        // Does nothing until ListsFragment has attached. The tab id comes from TabFactory for code
        // 103.
        if (listsFragment != null) {
            final int tabId = TabFactory.getTabId(103);
            listsFragment.selectTab(tabId);
        }
    }

    @Override
    public void onPickPhoneNumberAction(Uri uri) {
        // The contact URI goes to PhoneNumberInteraction, which starts the call interaction from
        // this activity.
        PhoneNumberInteraction.startInteractionForPhoneCall(this,uri);
    }

    @Override
    public void onCallNumberDirectly(String number) {
        // A null number is sent as an empty string in the call broadcast built by
        // ActionBroadcastReceiver.
        sendBroadcast(ActionBroadcastReceiver
                .createCallIntent(this, number == null ? "" : number, "A Dial Event",
                        "A Dial from Contacts"));
    }

    /**
     * Hides the dialpad unless the smart dial search is showing a permission request.
     *
     * @return If the dialpad was hidden
     */
    @Override
    public boolean shouldConsumeSpacerTouch() {
        final boolean success;

        // The touch is consumed only when the current search controller holds a
        // SmartDialSearchFragment that is not asking for a permission. With a regular search or no
        // search, false is returned and the dialpad stays. Hiding here also clears the typed
        // digits.
        if (searchFragment != null && searchFragment.getFragment() instanceof SmartDialSearchFragment
                && !((SmartDialSearchFragment) searchFragment.getFragment()).isShowingPermissionRequest()) {
            hideDialpad(true, true);
            success = true;
        } else {
            success = false;
        }

        return success;
    }

    @Override
    public void onDigitsChanged(String sequence) {
        final SearchController controller = searchFragment;

        // The smart dial fragment receives the raw digit sequence for its add-to-contact row
        // before normalization.
        if (controller != null && controller.getFragment() instanceof SmartDialSearchFragment) {
            ((SmartDialSearchFragment) controller.getFragment()).setAddToContactNumber(sequence);
        }
        // The digits are mapped through SMART_DIAL_MAP, and the mapped text is what goes into the
        // search field and becomes the query.
        String replacedString = NumberNormalizer
                .normalizeNumber(sequence, NumberNormalizer.SMART_DIAL_MAP);
        // Writing to searchEditText fires SearchTextWatcher, which turns the text into the query.
        // The write is skipped when the text is already equal, or when the dialpad fragment is
        // missing or not visible.
        if (!(TextUtils.equals(searchEditText.getText(), replacedString))) {
            if (dialpadFragment != null) {
                if (dialpadFragment.isVisible()) {
                    searchEditText.setText(replacedString);
                }
            }
        }
    }

    public void showDialpadFab() {
        // Restores the dial icon and its description, aligns the FAB to the position
        // getFabPosition gives, and scales it in with 300 passed as the duration.
        fabController.changeIcon(ContextCompat.getDrawable(this, R.drawable.fab_ic_dial),
                getResources().getString(R.string.action_menu_dialpad_button));
        fabController.align(getFabPosition(), false);
        fabController.scaleIn(300);
    }

    public void setCallback(MainActivityCallback callback) {
        // Holds one callback, which is replaced by each later call. onResume and onPause forward
        // to whichever one is set.
        this.callback = callback;
    }

    @Override
    public void onError() {
    }

    @Override
    public void onPolicyLoaded(PolicyInfo policyInfo) {
        // Kept for checkPrivacyPolicy and for the result of request 5. If the fetch has not
        // finished when the check runs, the check uses version 0.
        privacyPolicy = policyInfo;
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        // Runs on every slide event, so the header is already current while the drawer opens.
        refreshAccountHeader();
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        // The rows follow the current default account (its token page, 108).
        setConfigList(FeatureFlags.getMenuItems());

        // The banner advances one view and starts flipping while the drawer is open.
        // onDrawerClosed stops it.
        if (bannerFlipper != null) {
            bannerFlipper.showNext();
            bannerFlipper.startFlipping();
        }
    }

    @Override
    public void onDrawerClosed(View drawerView) {

        if (pendingDrawerSelection) {
            // The deferred drawer action runs now that the drawer has closed, with the config
            // index stored by the row click.
            UiUtils.handleMenuAction(this, selectedConfigIndex);
            if (selectedConfigIndex == 17) {
                // This menu action needs the activity to be recreated on resume.
                recreateOnResume = true;
            }
            pendingDrawerSelection = false;
        }

        if (bannerFlipper != null) {
            bannerFlipper.stopFlipping();
        }
    }

    @Override
    public void onDrawerStateChanged(int newState) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (DBG) Log2.log("MainActivity", "onCreate start");

        showPrivacyPolicy = getResources().getBoolean(R.bool.show_privacy_policy_screen);

        // The policy fetch runs asynchronously and delivers its result to onPolicyLoaded.
        if (showPrivacyPolicy) {
            PrivacyPolicyFetcher fetcher = new PrivacyPolicyFetcher(this);
            fetcher.fetch();
        }

        if (verboseLogging) {
            Log2.log("MainActivity", "onCreate - #1");
        }

        // The handler must exist before registerBusListener further down, which passes it to the
        // registry.
        mainHandler = new MainActivityHandler(this);

        setContentView(R.layout.activity_main);

        if (verboseLogging) {
            Log2.log("MainActivity", "onCreate - #2");
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar_id);
        setSupportActionBar(toolbar);

        supportActionBar = getSupportActionBar();
        // The action bar stays hidden through the splash and the startup screens. showMainScreen
        // reveals it.
        if (supportActionBar != null) {
            supportActionBar.hide();
        }

        if (verboseLogging) {
            Log2.log("MainActivity", "onCreate - #3");
        }

        final View actionBarCustomView = toolbar != null ? toolbar.findViewById(R.id.action_bar_top_container_id)
                : null;
        // The search field and its listeners exist only when the toolbar contains the custom top
        // container.
        if (actionBarCustomView != null) {

            final SearchEditTextLayout actionBarTopLayout = (SearchEditTextLayout) actionBarCustomView;
            actionBarTopLayout.findViewById(R.id.action_bar_top_collapsed_id)
                    .setOnClickListener(new MainActivity.SearchCollapsedClickListener());

            actionBarTopLayout.setOnBackButtonClickedListener(new MainActivity.SearchBackButtonListener());

            searchEditText = (BackAwareEditText) actionBarTopLayout.findViewById(R.id.search_view_id);

            // Every edit of the search text goes through SearchTextWatcher, which turns it into
            // searchQuery and starts or updates a search.
            searchEditText.addTextChangedListener(new MainActivity.SearchTextWatcher());

            searchEditText.setOnClickListener(new MainActivity.SearchClickListener());
            searchEditText.setBackPressedListener(new MainActivity.SearchBackPressedListener());

            searchLayoutController = new SearchToolbarController(this, actionBarTopLayout);

        }

        mainFrame = (FrameLayout) findViewById(R.id.main_activity_frame_id);
        mainContainer = findViewById(R.id.main_container);

        splashView = findViewById(R.id.splash_id);
        floatingActionButton = (ImageButton) findViewById(R.id.floating_action_button);
        if (floatingActionButton != null) {
            floatingActionButton.setOnClickListener(this);
        }

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout_id);
        navigationList = (ListView) findViewById(R.id.navigation_list_id);


        if (verboseLogging) {
            Log2.log("MainActivity", "onCreate - #4");
        }

        // The drawer list is first built here. onDrawerOpened, an account switch and a Wi-Fi-only
        // resume rebuild it.
        setConfigList(FeatureFlags.getMenuItems());

        if (verboseLogging) {
            Log2.log("MainActivity", "onCreate - #5");
        }

        navigationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Each drawer row is a map whose "configIndex" entry is the action's index as a
                // string. For example, "17" is stored as 17 and acted on when the drawer closes.
                final Map<String, String> configItemList = (Map<String, String>) navigationList
                        .getItemAtPosition(position);

                String indexOfConfig = configItemList.get("configIndex");
                selectedConfigIndex = Integer.valueOf(indexOfConfig);

                pendingDrawerSelection = true;
                drawerLayout.closeDrawers();
            }
        });

        // The toggle is registered as a drawer listener alongside this activity. syncState makes
        // the toolbar indicator match the drawer's current state.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);

        drawerLayout.addDrawerListener(drawerToggle);
        drawerLayout.addDrawerListener(this);

        drawerToggle.syncState();

        if (VersionCheck.isAtLeastLollipop()) {
            // On Lollipop and later, the FAB drawable is a RippleDrawable. Its first layer is
            // tinted with the background resource and the whole drawable is set as the FAB
            // background.
            final Drawable drawable = ContextCompat.getDrawable(this,
                    R.drawable.floating_action_button);
            DrawableTinter.applyTint(((RippleDrawable) drawable).getDrawable(0), R.drawable.floating_action_button_background);
            setFabBackground(floatingActionButton, drawable);
        } else {
            final int rippleColor = ContextCompat.getColor(this,
                    R.color.floating_action_button_ripple_color);

            // Before Lollipop, RippleBuilder supplies a ripple at 0.2 alpha and the FAB's own
            // background is made transparent.
            RippleBuilder.on(floatingActionButton).rippleColor(rippleColor)
                    .rippleAlpha(0.2f).rippleOverlay(true).rippleDelayClick(false).create();

            clearFabBackground();
        }

        if (verboseLogging) {
            Log2.log("MainActivity", "onCreate - #6");
        }

        fabContainer = findViewById(R.id.floating_action_button_container);
        fabController = new FabController(this, fabContainer, floatingActionButton);

        // Read once, here. It picks the dialpad animations and feeds onPageScrolled and
        // getFabPosition.
        isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        // FabController needs the frame's width, which is known only after layout. The listener
        // removes itself on its first call, so the width is set and the FAB aligned only once. The
        // removal method's name differs before Jelly Bean.
        fabContainer.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        final ViewTreeObserver trackingView = fabContainer.getViewTreeObserver();
                        if (trackingView.isAlive()) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                trackingView
                                        .removeOnGlobalLayoutListener(this);
                            } else {
                                trackingView
                                        .removeGlobalOnLayoutListener(this);
                            }

                            final int containerWidth = mainFrame.getWidth();

                            fabController.setScreenWidth(containerWidth);
                            fabController
                                    .align(getFabPosition(), false);
                        }
                    }
                });

        // Any broadcast with the exit action finishes this activity. The receiver is unregistered
        // in onDestroy.
        finishReceiver = new FinishReceiver();
        final IntentFilter finishFilter = new IntentFilter(
                ExitIntent.getExitAction()
        );
        registerReceiver(finishReceiver, finishFilter);

        if (verboseLogging) {
            Log2.log("MainActivity", "onCreate - #7");
        }

        final FragmentManager fragmentManager = getFragmentManager();
        // A fresh start adds ListsFragment under "ListsFragmentTag" with an empty query. A restore
        // reads the same keys onSaveInstanceState wrote and finds the search controller again by
        // its saved tag.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = fragmentManager
                    .beginTransaction();
            transaction.add(R.id.main_frame, new ListsFragment(),
                    "ListsFragmentTag");
            transaction.commit();
            searchQuery = "";
        } else {
            searchQuery = savedInstanceState.getString("search_query");
            searchType = savedInstanceState.getInt("search_type");
            inSearchMode = savedInstanceState.getBoolean("is_in_search_mode");
            if (inSearchMode) {
                final String searchTag = savedInstanceState.getString("search_type_tag");
                searchFragment = SearchController.restore(fragmentManager, searchTag);
            }

            keyboardVisible = savedInstanceState.getBoolean("is_keyboard_visible");
            dialpadWasShown = savedInstanceState.getBoolean("is_dialpad_shown");

            // The toolbar search layout restores its own state from the same bundle.
            searchLayoutController.restoreState(savedInstanceState);
        }

        // In landscape the dialpad slides in and out on the right, and in portrait on the bottom.
        // Sliding in decelerates and sliding out accelerates.
        if (isLandscape) {
            dialpadSlideIn = AnimationUtils.loadAnimation(this,
                    R.anim.dialpad_slide_in_right);
            dialpadSlideOut = AnimationUtils.loadAnimation(this,
                    R.anim.dialpad_slide_out_right);
        } else {
            dialpadSlideIn = AnimationUtils.loadAnimation(this,
                    R.anim.dialpad_slide_in_bottom);
            dialpadSlideOut = AnimationUtils.loadAnimation(this,
                    R.anim.dialpad_slide_out_bottom);
        }

        if (verboseLogging) {
            Log2.log("MainActivity", "onCreate - #8");
        }

        dialpadSlideIn.setInterpolator(ViewAnimations.DECELERATE_INTERPOLATOR);
        dialpadSlideOut.setInterpolator(ViewAnimations.ACCELERATE_INTERPOLATOR);

        // When the slide-in ends, search results are shown. When the slide-out ends, the dialpad
        // fragment is hidden.
        dialpadSlideIn.setAnimationListener(new MainActivity.SlideInAnimationListener());
        dialpadSlideOut.setAnimationListener(new MainActivity.SlideOutAnimationListener());

        // On the first creation in the process, or after an exit broadcast, the one-second splash
        // task runs first. Otherwise the privacy check starts at once.
        if (splashPending) {
            loadTask = new PrivacyPolicyLoadTask();
            loadTask.execute(new Void[0]);
        } else {
            checkPrivacyPolicy();
        }

        if (verboseLogging) {
            Log2.log("MainActivity", "onCreate - #9");
        }

        accountNameView = (TextView) findViewById(R.id.account_name_id);
        if (accountNameView != null) {
            accountNameView.setOnClickListener(this);
        }

        accountStatusView = (TextView) findViewById(R.id.account_status_id);
        balanceView = (BalanceTextView) findViewById(R.id.balance_view);

        // Registers for message 101, which makes the handler refresh the account header.
        registerBusListener();

        if (verboseLogging) {
            Log2.log("MainActivity", "onCreate - #10");
        }

        // The header is filled now. The handler and drawer events refresh it later.
        refreshAccountHeader();

        currentTab = 0;

        if (DBG) Log2.log("MainActivity", "onCreate finish");

        themeReceiver = new ThemeChangeReceiver();
        // Registered once for the activity's life, so a theme applied from a screen opened on top
        // still rebuilds this one.
        registerReceiver(themeReceiver, new IntentFilter(
                "com.valnorel.android.util.themeframework.ColorsChanged"
        ));

        // The launch intent may carry audio quality extras that open a dialog.
        handleIntentExtras(getIntent());

        // The banner is set up only when the banner resource is on and Gold is not purchased. The
        // navigation header grows by the banner's height to make room for it.
        if (isBannerShown()) {
            bannerFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
            if (bannerFlipper != null) {
                bannerFlipper.setOnClickListener(this);
            }

            updateNavigationHeader(isBannerShown());
            setupBanner();
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        if (DBG) Log2.log("MainActivity", "onResume start");

        if (recreateOnResume) {
            // Set by drawer action 17. recreate() asks the platform for a fresh instance.
            recreate();
        }

        // Clearing stateSaved allows fragment transactions and back handling again.
        stateSaved = false;
        paused = false;

        // The startup actions and the contacts cache update run on every resume.
        new DefaultStartupActions().perform(this);

        ContactsCacheUpdater.create(ValnorelApp.getContext(),
                AccountDatabase.getInstance().getDatabase()).update();

        fabController
                .align(getFabPosition(), false);

        // A dialpad that was open before the restore comes back without animation, once.
        if (dialpadWasShown) {
            showDialpad(false);
            dialpadWasShown = false;
        }

        if(callback!=null)
        callback.onHostResume();

        // A start from the missed-call notification asks for a tab; the lists exist by now.
        showTabFromIntent(getIntent());

        if (!getResources().getBoolean(
                R.bool.enable_poll_events_service_start_on_screen_start)
                && QuitValnorelManager.getInstance().isStarted()) {
            QuitValnorelManager.getInstance().stop();
        }

        // On Wi-Fi-only, the drawer menu is rebuilt only when the fresh item list has a row whose
        // configIndex is "14".
        if (app.isWifiOnly()) {
            List<Map<String, String>> menuData = FeatureFlags.getMenuItems();

            if (hasConfigIndex14(menuData)) {
                setConfigList(menuData);
            }
        }
        if (DBG) Log2.log("MainActivity", "onResume finish");


        // If the banner should no longer show while a flipper exists, it is hidden and the header
        // shrinks. If the drawer is already open with the banner shown, flipping resumes.
        if (!isBannerShown() && bannerFlipper != null) {
            hideBanner();
            updateNavigationHeader(isBannerShown());
        }
        else if (drawerLayout.isDrawerOpen(Gravity.START) && isBannerShown()) {
            bannerFlipper.showNext();
            bannerFlipper.startFlipping();
        }

        ImageView qr_icon = (ImageView) findViewById(R.id.action_bar_qr_icon);
        if (qr_icon != null) {
            // The QR icon's listener is set on every resume, whenever the icon exists.
            qr_icon.setOnClickListener(new MainActivity.QrButtonClickListener());
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // When both login preference flags are set, the accounts list opens so that the flow
        // started from there can continue.
        if(preferences.getBoolean("login_paused", false) && preferences.getBoolean("login_started_from_accounts_list", false)) {
            Intent accountsIntent = new Intent(this, AccountsActivity.class);
            startActivity(accountsIntent);
        }
        if(loadTask != null) {
            // Clearing stopped lets the task's result run the privacy check again.
            loadTask.stopped = false;
            // A splash task that already ended while stopped goes on to the privacy check now.
            if (splashPending && loadTask.getStatus() == AsyncTask.Status.FINISHED)
                loadTask.onLoaded(null);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys must match the ones onCreate reads back. The search tag is written only while
        // in search mode with a controller.
        outState.putString("search_query", searchQuery);
        outState.putInt("search_type", searchType);
        outState.putBoolean("is_in_search_mode", inSearchMode);

        if (inSearchMode && searchFragment != null) {
            outState.putString("search_type_tag", searchFragment.getTag());
        }

        outState.putBoolean("is_keyboard_visible", keyboardVisible);
        outState.putBoolean("is_dialpad_shown", dialpadShown);

        searchLayoutController.saveState(outState);
        // From here until onResume, fragment commits and back handling are skipped.
        stateSaved = true;

        // Stops the splash task's result from running the privacy check after the state is saved.
        // onResume clears the flag and replays a finished task.
        if (loadTask != null)
            loadTask.stopped = true;
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        if (DBG) Log2.log("MainActivity", "onDestroy");

        // Both receivers and the bus registration added in onCreate are removed, and any splash
        // task still running is told to stop.
        unregisterReceiver(finishReceiver);
        unregisterReceiver(themeReceiver);

        unregisterBusListener();

        if (this.loadTask != null)
            this.loadTask.stopped = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (DBG) Log2.log("MainActivity", "onActivityResult requestCode=" + requestCode + " resultCode="
                + resultCode);

        if (verboseLogging) {
            ConfigHolder.logExtras(data);
        }

        // Request 1 is the account picker. selected_account defaults to -1 when missing. The
        // default account switches only when a registration record is found by the account id and
        // again by its user id. The header and drawer menu are then refreshed.
        if (requestCode == 1
                && resultCode == android.app.Activity.RESULT_OK) {


                final int accountId = data.getIntExtra("selected_account", -1);
                final AccountConfig account = AccountCache.getInstance()
                        .getAccount(accountId);
                final RegisteredUser user = app.core.findInfoByAccountId(accountId);
                if (user == null) return;

                if (app.core.findInfoByUserId(user.getUserId()) != null) {
                    app.wrapper.setDefaultAccount(account);
                    refreshAccountHeader();
                    setConfigList(FeatureFlags.getMenuItems());
                }

        }

        // Request 5 is the privacy policy screen. Result 1000 with agreement saves the fetched
        // version, or keeps the stored one (0 when none is stored), and moves on. Result 1000
        // without agreement exits the app. Any other result runs the check again.
        if (requestCode == 5) {
            if (resultCode == 1000) {
                if (data.getBooleanExtra("privacy_policy_agreement", false)) {
                    if (privacyPolicy != null) {
                        savePrivacyPolicyVersion(privacyPolicy.getVersion());
                    } else {
                        savePrivacyPolicyVersion(getApplicationContext()
                                .getSharedPreferences("privacy_policy_prefs", Context.MODE_PRIVATE)
                                .getInt("privacy_policy_version", 0));
                    }
                    proceedToNextScreen();
                } else {
                    AppUtils.exitApp();
                }
            } else {
                checkPrivacyPolicy();
            }
        }

        // Request 2006 is login. Result 2007 exits the app when the exit flag is set, and
        // otherwise goes straight to the main screen. Any other result runs proceedToNextScreen,
        // which opens login again while no account is cached and the login resource is on.
        if(requestCode == 2006) {
            if(resultCode == 2007) {
                if(data.getBooleanExtra("exit_valnorel", false)) {
                    AppUtils.exitApp();
                } else {
                    showMainScreen();
                }
            } else {
                proceedToNextScreen();
            }
        }

        // Request 300 is what's new. Result 301 exits the app when the exit flag is set, and
        // otherwise records the current version code so the screen is not shown for it again, then
        // moves on. Any other result moves on without recording it.
        if(requestCode == 300) {
            if (resultCode == 301) {
                if (data.getBooleanExtra("exit_valnorel", false)) {
                    AppUtils.exitApp();
                } else {
                    saveAppVersionCode();
                    proceedToNextScreen();
                }
            } else {
                proceedToNextScreen();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back is handled in this order: dialpad, then search, then drawer, then the default.
        // After the state is saved, back presses are ignored.
        if (!stateSaved) {
            if (dialpadShown) {
                // With the dialpad open, search closes too when the query is empty, or when the
                // visible smart dial results have no rows. The dialpad then slides away with its
                // digits kept.
                if (TextUtils.isEmpty(searchQuery)
                        || (searchFragment != null
                        && searchFragment.getFragment() instanceof SmartDialSearchFragment
                        && searchFragment.getFragment().isVisible()
                        && searchFragment.getFragment().getAdapter().getCount() == 0)) {
                    closeSearch();
                }
                hideDialpad(true, false);
            } else if (isSearchVisible()) {
                closeSearch();
                LayoutSettings.hideKeyboard(mainFrame);
            } else if (drawerLayout.isDrawerOpen(Gravity.START)) {
                drawerLayout.closeDrawers();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onPause() {
        if (DBG) Log2.log("MainActivity", "onPause");

        // If the slide-out is still running, the fragment is hidden now instead of waiting for the
        // animation's end callback.
        if (dialpadSlideOut.hasStarted() && !dialpadSlideOut.hasEnded()) {
            hideDialpadFragment();
        }

        super.onPause();

        // keyboardVisible is set by the search click listeners, and here it decides whether the
        // keyboard is hidden as the screen pauses.
        if (keyboardVisible) {
            hideKeyboard();
        }

        if (callback != null)
            callback.onHostPause();

        paused = true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (DBG) Log2.log("MainActivity", "onNewIntent start");

        // A new intent can ask for a tab and carry audio dialog extras, just like the launch
        // intent.
        showTabFromIntent(intent);

        if (DBG) Log2.log("MainActivity", "onNewIntent finish");

        handleIntentExtras(intent);
    }

    private void showTabFromIntent(Intent intent) {
        // The default tab id comes from TabFactory for code 101. A tab is selected only when its
        // id is below the tab count, so id 3 with three tabs is ignored. The extra is removed
        // afterwards so a later resume does not select it again.
        if (intent.hasExtra("EXTRA_SHOW_TAB")) {
            final int tabId = intent.getIntExtra(
                    "EXTRA_SHOW_TAB",
                    TabFactory.getTabId(101)
            );
            if (tabId < listsFragment.getTabCount()) {
                listsFragment.selectTab(tabId);
            }

            intent.removeExtra("EXTRA_SHOW_TAB");
        }
    }

    private void handleIntentExtras(Intent intent) {
        // The audio dialogs appear only when the resource enables them. missing_audio takes
        // precedence, and the bad audio dialog needs both of its extras.
        if (getResources().getBoolean(R.bool.show_audio_quality_dialog)) {
            if (intent.hasExtra("missing_audio")) {
                showMissingAudioDialog();
            } else if (intent.hasExtra("bad_audio") && intent.hasExtra("bad_audio_values")) {
                showBadAudioDialog((AudioQualityDataParcel) intent.getParcelableExtra("bad_audio_values"));
            }
        }
    }

    private void showBadAudioDialog(AudioQualityDataParcel parcel) {
        MessageDialog dialogFragment = new MessageDialog();
        // The message is formatted with four values: local count, local level, remote count and
        // remote level.
        dialogFragment.setContent(this,
                getString(R.string.bad_audio_dialog_title),
                getString(R.string.bad_audio_dialog_msg, parcel.getLocalCount(), parcel.getLocalLevel(), parcel.getRemoteCount(), parcel.getRemoteLevel()));

        dialogFragment.setDismissible(true);
        dialogFragment.show(getFragmentManager());
    }

    private void showMissingAudioDialog() {
        MessageDialog dialogFragment = new MessageDialog();
        dialogFragment.setContent(this,
                getString(R.string.missing_aduio_dialog_title),
                getString(R.string.missing_aduio_dialog_msg));
        // The missing-audio dialog cannot be dismissed, unlike the bad-audio one.
        dialogFragment.setDismissible(false);
        dialogFragment.show(getFragmentManager());
    }


    private void setConfigList(List<Map<String, String>> menuData) {
        // Each call builds a new adapter from the given rows. Each row is a map that the click
        // handler reads "configIndex" from.
        SettingsListAdapter listAdapter = new SettingsListAdapter(this, R.layout.config_list_item, menuData);
        navigationList.setAdapter(listAdapter);
    }

    private void checkPrivacyPolicy() {
        // Worked cases, with a stored default of -1 and version 0 when nothing was fetched. Stored
        // 0 and fetched 3: the policy is outdated, so 3 is saved silently and the chain moves on.
        // Stored -1 and fetched 3: the policy screen opens under request 5. Stored 3 and fetched
        // 3: not outdated, so the chain moves on. Stored 3 with nothing fetched yields 0, which is
        // not outdated.
        if (!showPrivacyPolicy) {
            proceedToNextScreen();
        } else {
            int newPrivacyPolicyVersion = 0;

            if (privacyPolicy != null) {
                newPrivacyPolicyVersion = privacyPolicy.getVersion();
            }
            int alreadyAcceptedPrivacyPolicyVersion = getSavedPrivacyPolicyVersion();

            if (isPrivacyPolicyOutdated(newPrivacyPolicyVersion)) {
                if (alreadyAcceptedPrivacyPolicyVersion == 0) {
                    //save the current version of the privacy policy and proceed
                    savePrivacyPolicyVersion(newPrivacyPolicyVersion);
                    proceedToNextScreen();
                } else {
                    Intent intent = new Intent(this, PrivacyPolicyAndTermsActivity.class);
                    startActivityForResult(intent, 5);
                }
            } else {
                proceedToNextScreen();
            }
        }
    }

    private void proceedToNextScreen() {
        // The gates come in a fixed order: what's new first, then login, then the main screen.
        // Each screen's result comes back here through onActivityResult.
        if (shouldShowNewUpdates()) {
            showWhatsNew();
        } else {
            if (shouldShowLogin()) {
                showLogin();
            } else {
                showMainScreen();
            }
        }
    }

    private void showWhatsNew() {
        Intent releaseNotesForNewVersion = new Intent(this, WhatsNewActivity.class);
        startActivityForResult(releaseNotesForNewVersion, 300);
    }

    private boolean shouldShowLogin() {
        // Login is required only when its resource is on and no account is cached.
        return this.getResources().getBoolean(R.bool.show_initial_login_screen) && AccountCache.getInstance().size() == 0;
    }

    private void showLogin() {
        Intent loginIntent = new Intent(this, LoginActivity.class);
        loginIntent.putExtra("extra_show_back_navigation", false);
        // Back navigation is turned off on login. Its result comes back under request code 2006.
        startActivityForResult(loginIntent, 2006);
    }

    private void showMainScreen() {
        // Leaves fullscreen, shows the main container and the FAB, removes the splash and shows
        // the action bar that onCreate hid.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        mainContainer.setVisibility(View.VISIBLE);
        fabContainer.setVisibility(View.VISIBLE);
        splashView.setVisibility(View.GONE);
        supportActionBar.show();

        // After the screen appears, the default actions run, the battery exemption may be
        // requested and the download dialog may open.
        new DefaultActionList().perform(this);

        requestBatteryOptimizationExemption();

        if (shouldShowDownloadDialog()) {
            DownloadValnorelDialog dialog = new DownloadValnorelDialog(this);
            dialog.show(getFragmentManager());
        }
    }

    private void requestBatteryOptimizationExemption() {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The battery exemption is requested only on API 23 and later, and only when the package
        // is not already exempt. If no settings activity handles the request, the failure is
        // logged and the screen carries on.
        if (Build.VERSION.SDK_INT >= 23) {
            String packageName = getPackageName();

            if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log2.log("MainActivity",
                            "Activity not found for ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS setting e=" + e);
                }
            }
        }
    }

    private boolean isPrivacyPolicyOutdated(int version) {
        // The stored default of -1 makes any fetched version of 0 or higher count as outdated when
        // nothing has been stored yet.
        return getSavedPrivacyPolicyVersion() < version;
    }

    private void savePrivacyPolicyVersion(int version) {
        SharedPreferences sharedPrefs = getApplicationContext()
                .getSharedPreferences("privacy_policy_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putInt("privacy_policy_version", version);
        // apply() writes the preference asynchronously, but later reads in this process already
        // see the new value.
        editor.apply();
    }

    private int getSavedPrivacyPolicyVersion() {
        SharedPreferences sharedPrefs = getApplicationContext()
                .getSharedPreferences("privacy_policy_prefs", Context.MODE_PRIVATE);
        return sharedPrefs.getInt("privacy_policy_version", -1);
    }

    private boolean shouldShowNewUpdates() {
        // What's new appears only when the version code changed, its resource is on and Gold is
        // not purchased.
        return hasAppVersionChanged()
                && getResources().getBoolean(R.bool.show_new_updates_dialog)
                && !app.isValnorelGoldPurchased();
    }

    private boolean hasAppVersionChanged() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The stored code defaults to 0, so a first run counts as changed unless versionCode is 0.
        // Only the 301 result of the what's new screen stores a new code.
        int lastAppVersion = sharedPrefs.getInt("last_app_version_code", 0);
        return lastAppVersion != app.versionCode;
    }

    private void saveAppVersionCode() {
        SharedPreferences.Editor sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this).edit();
        sharedPrefs.putInt("last_app_version_code", app.versionCode);
        sharedPrefs.apply();
    }

    private boolean hasConfigIndex14(List<Map<String, String>> menuData) {
        boolean hasConfigIndex = false;
        for (int i = 0; i < menuData.size(); i++) {
            // Compares each row's configIndex string with "14" and stops at the first match.
            if (menuData.get(i).get("configIndex").equals(String.valueOf(14))) {
                hasConfigIndex = true;
                break;
            }
        }
        return hasConfigIndex;
    }

    private void showDialpad(boolean animate) {
        // Does nothing when the dialpad is already shown or the state is saved. Otherwise it hides
        // the lists from the user, then adds the fragment under "dialpad" or shows the existing
        // one.
        if (!dialpadShown && !stateSaved) {
            dialpadShown = true;
            listsFragment.setUserVisibleHint(false);

            final FragmentManager fragmentManager = getFragmentManager();
            final FragmentTransaction transaction = fragmentManager.beginTransaction();

            if (dialpadFragment == null) {
                dialpadFragment = new DialpadFragment();
                transaction.add(R.id.main_container, dialpadFragment,
                        "dialpad");
            } else {
                transaction.show(dialpadFragment);
            }

            // The pending flag tells DialpadCallback.onDialpadShown whether to slide in or place
            // the dialpad directly.
            dialpadFragment.setKeypadResetPending(animate);
            transaction.commit();

            // With animation, the FAB scales out and the search starts when the slide-in ends.
            // Without it, the FAB is hidden and the search starts at once.
            if (animate) {
                fabController.scaleOut();
            } else {
                fabController.setVisible(false);
                showSearchResults();
            }

            // The toolbar search starts hiding and the lists fade out as the dialpad takes over.
            searchLayoutController.startHide();
            animateListsFragment(true);
        }
    }

    private void showSearchResults() {
        // Starts a search, without animation, for the current query unless search mode is already
        // on.
        if (!isSearchVisible()) {
            startSearch(searchQuery, false);
        }
    }
    
    private void startSearch(String query, boolean animate) {
        // Skipped once the state is saved or the FragmentManager is destroyed. The destroyed check
        // exists only on Jelly Bean MR1 and later.
        if (!stateSaved && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1
                || !getFragmentManager().isDestroyed())) {

            drawerToggle.setDrawerIndicatorEnabled(false);
            inSearchMode = true;

            if (searchFragment != null) {
                // The previous controller's fragment is hidden before a new controller replaces
                // it.
                searchFragment.hide(getFragmentManager());
            }

            // SearchController.create chooses the search kind from the current tab fragment and
            // whether the dialpad is shown.
            searchFragment = SearchController.create(getFragmentManager(), listsFragment.getCurrentFragment(), isDialpadShown());
            fabController.scaleOut();
            searchFragment.show(animate, query);

            // Only animated starts fade the lists and hide them from the user here. The
            // non-animated path from showDialpad has already done both.
            if (animate) {
                animateListsFragment(true);
                listsFragment.setUserVisibleHint(false);
            }
        }
    }

    private void animateListsFragment(boolean fadeOut) {
        final View listsFragmentView = listsFragment.getView();

        if (listsFragmentView != null) {
            final ViewPropertyAnimator listsFragmentViewAnimator = listsFragmentView.animate();
            // Alpha 0 fades the lists out and alpha 1 brings them back. From Jelly Bean on,
            // withLayer renders the fade on a hardware layer.
            listsFragmentViewAnimator.alpha(fadeOut ? 0 : 1);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                listsFragmentViewAnimator.withLayer();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setFabBackground(ImageView imageView, Drawable backgroundDrawable) {
        // Called only on the Lollipop branch of onCreate, which is above the Jelly Bean level this
        // targets.
        imageView.setBackground(backgroundDrawable);
    }

    private void clearFabBackground() {
        final int transparent = ContextCompat.getColor(this,
                android.R.color.transparent);
        floatingActionButton
                .setBackgroundColor(transparent);
    }

    private void showNoAccount() {
        // Shows the no-account text and clears the status line when that view exists.
        accountNameView.setText(R.string.no_account_created);
        if (accountStatusView != null) {
            accountStatusView.setText("");
        }
    }

    private void registerBusListener() {
        if (!listening) {
            // Registration 101 pairs the bus with mainHandler, whose handleMessage refreshes the
            // header for message 101.
            busRequest = new HandlerRegistry.Registration(101,
                    mainHandler);
            HandlerRegistry.getInstance().addRegistration(busRequest);
            listening = true;
        }
    }

    // Position code passed to FabController.align().
    private int getFabPosition() {
        final int position;

        // Landscape, search mode or any page other than the first gives 2, and the first page in
        // portrait gives 0. For example, portrait on the second tab gives 2.
        if (isLandscape || isSearchVisible()
                || listsFragment.getCurrentPosition() != 0) {
            position = 2;
        } else {
            position = 0;
        }

        return position;
    }

    private void unregisterBusListener() {
        // Removes the registration and allows registerBusListener to register again.
        HandlerRegistry.getInstance().removeRegistration(busRequest);
        listening = false;
    }

    private void showSearchKeyboard() {
        final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // The forced toggle raises the keyboard before showSoftInput aims it at the search field.
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                InputMethodManager.HIDE_IMPLICIT_ONLY);
        inputMethodManager.showSoftInput(searchEditText,
                InputMethodManager.SHOW_FORCED);
    }

    private void hideDialpad(boolean animate, boolean deleteNumber) {
        // Needs the fragment and its view. Clearing digits runs even when the dialpad is already
        // hidden.
        if (dialpadFragment != null && dialpadFragment.getView() != null) {

            if (deleteNumber) {
                dialpadFragment.clearDigits();
            }

            // The rest runs only when the dialpad is shown. It restores the lists, tells the
            // search fragment to update its position and realigns the FAB.
            if (dialpadShown) {
                dialpadShown = false;
                dialpadFragment.setKeypadResetPending(animate);
                listsFragment.setUserVisibleHint(true);
                notifySearchFragmentVisible();
                fabController
                        .align(getFabPosition(), animate);

                // An animated hide relies on the slide-out's end callback to hide the fragment,
                // while the unanimated hide does it at once.
                if (animate) {
                    final View dialpadView = dialpadFragment.getView();

                    if (dialpadView != null) dialpadView.startAnimation(dialpadSlideOut);
                } else {
                    hideDialpadFragment();
                }

                searchLayoutController.refreshSearchState();

                // Leaving the dialpad with an empty query also closes search mode.
                if (inSearchMode) {
                    if (TextUtils.isEmpty(searchQuery)) {
                        closeSearch();
                    }
                }
            }
        }
    }

    private void closeSearch() {
        // Guarded like startSearch: no state saved and a FragmentManager that is not destroyed.
        if (!stateSaved) {
            final FragmentManager fragmentManager = getFragmentManager();

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1
                    || !fragmentManager.isDestroyed()) {
                drawerToggle.setDrawerIndicatorEnabled(true);

                // Clearing the text fires SearchTextWatcher, which resets searchQuery to an empty
                // string.
                searchEditText.setText(null);

                if (dialpadFragment != null) {
                    dialpadFragment.clearDigits();
                }

                inSearchMode = false;

                // Unless the FAB sits at position 2, it is hidden first so scaleIn grows it from
                // hidden. At position 2 it stays visible while scaling.
                if (getFabPosition() != 2) {
                    fabController.setVisible(false);
                }

                fabController
                        .scaleIn(300);

                // Replays a settled page scroll and selection for the current page, which restores
                // the FAB offset and the tab's FAB binding.
                onPageScrolled(listsFragment.getCurrentPosition(),
                        0.0f, 0);
                onPageSelected(listsFragment.getCurrentPosition());

                // The search fragment is removed in a new transaction, which commits even when
                // there is no fragment to remove.
                if (searchFragment != null) {
                    final FragmentTransaction fragmentTransaction = fragmentManager
                            .beginTransaction();
                    final BaseFragment searchFrag = searchFragment.getFragment();

                    if (searchFrag != null) {
                        fragmentTransaction.remove(searchFrag);
                    }

                    fragmentTransaction.commit();
                }

                animateListsFragment(false);

                // The lists become user-visible again only while the dialpad is not showing over
                // them.
                if (dialpadFragment == null || !dialpadFragment.isVisible()) {
                    listsFragment.setUserVisibleHint(true);
                }

                searchLayoutController.collapseSearch();
            }
        }
    }

    private void refreshTab() {
        // When the tab being left matches the TabFactory id for code 102, the lists stop their
        // queries.
        final int recentCallsTab = TabFactory.getTabId(102);
        if (currentTab == recentCallsTab) {
            listsFragment.stopQueries();
        }
    }

    private void notifySearchFragmentVisible() {
        if (searchFragment != null) {

            SearchFragment searchFrag = null;
            // Only a visible search fragment is told to update its position, with true passed as
            // the flag.
            if (searchFragment.getFragment() != null && searchFragment.getFragment().isVisible()) {
                searchFrag = (SearchFragment) searchFragment.getFragment();
            }

            if (searchFrag != null && searchFrag.isVisible()) {
                searchFrag.updatePosition(true);
            }
        }
    }

    private void hideDialpadFragment() {
        // The transaction is skipped after the state is saved or when the dialpad is already
        // hidden. The FAB still scales in with 0 passed as the duration.
        if (!stateSaved && dialpadFragment != null && !dialpadFragment.isHidden()) {
            final FragmentTransaction transaction = getFragmentManager()
                    .beginTransaction();
            transaction.hide(dialpadFragment);
            transaction.commit();
        }

        fabController.scaleIn(0);
    }

    private void hideKeyboard() {
        final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Closes the keyboard through the search field's window token.
        inputMethodManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
    }

    private void setupBanner(){
        // The banner slides in from the left and out to the right, at the interval from resources.
        // Flipping starts only while the drawer is open.
        bannerFlipper.setVisibility(View.VISIBLE);
        Animation inAnimation = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
        bannerFlipper.setInAnimation(inAnimation);
        Animation outAnimation = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
        bannerFlipper.setOutAnimation(outAnimation);
        bannerFlipper.setFlipInterval(getResources().getInteger(R.integer.banner_flip_interval));
    }

    private boolean isBannerShown() {
        // The resource flag and the Gold purchase state decide whether the banner shows.
        return getResources().getBoolean(R.bool.show_banner) &&
                !ValnorelApp.getInstance().isValnorelGoldPurchased();
    }

    private void updateNavigationHeader(boolean isBannerShown) {
        View navigationHeader = findViewById(R.id.navigation_header_main);
        // Dimensions come in pixels and the sum is truncated to an int. For example, a 160.5
        // header plus a 48 banner gives 208.
        float headerHeight = getResources().getDimension(R.dimen.navigation_header_layout_height);
        float flipperHeight = getResources().getDimension(R.dimen.banner_height);

        if (navigationHeader != null)
            navigationHeader.getLayoutParams().height = (int) (isBannerShown ? (headerHeight + flipperHeight) : headerHeight);
    }

    private void hideBanner() {
        bannerFlipper.stopFlipping();
        bannerFlipper.setVisibility(View.GONE);
    }

    private boolean shouldShowDownloadDialog() {
        final boolean showDownloadDialog = getResources().getBoolean(R.bool.show_download_valnorel_dialog);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The preference defaults to true, so the dialog shows until something stores false, as
        // long as its resource is on.
        boolean showAgain = preferences.getBoolean("show_download_dialog_again", true);
        return showDownloadDialog && showAgain;
    }

    /**
     * Receives dialpad events for the activity: the dialpad appearing and a call being placed.
     */
    class DialpadCallback implements DialpadFragment.DialpadListener {

        private DialpadCallback() {}

        @Override
        public void onDialpadShown() {
            // A pending keypad reset means showDialpad was animated, so the view slides in and its
            // end starts the search. Otherwise the dialpad is placed at once with a Y fraction of
            // 0.
            if (dialpadFragment.isKeypadResetPending()) {
                final View dialpadView = dialpadFragment.getView();
                if (dialpadView != null) {
                    dialpadView.startAnimation(dialpadSlideIn);
                }
            } else {
                dialpadFragment.setYFraction(0);
            }
            notifySearchFragmentVisible();
        }

        @Override
        public void onPlaceCall() {
            // After a call is placed, the dialpad hides immediately and its digits are cleared.
            hideDialpad(false, true);
        }
    }

    class SlideOutAnimationListener extends AnimationListenerAdapter {
        private SlideOutAnimationListener() {}

        @Override
        public void onAnimationEnd(Animation animation) {
            // Runs when the slide-out ends and hides the fragment with the FAB scaled back in.
            hideDialpadFragment();
        }
    }

    class SlideInAnimationListener extends AnimationListenerAdapter {
        private SlideInAnimationListener() {}

        @Override
        public void onAnimationEnd(Animation animation) {
            // The search starts only after the slide-in finishes, so the results appear once the
            // dialpad is in place.
            showSearchResults();
        }
    }

    class SearchClickListener implements View.OnClickListener {
        private SearchClickListener() {}

        @Override
        public void onClick(View v) {
            // Records that the keyboard is up so onPause will hide it.
            keyboardVisible = true;
            showSearchKeyboard();
        }
    }

    class SearchBackPressedListener implements BackAwareEditText.BackPressedListener {
        private SearchBackPressedListener() {}

        @Override
        public void onBackPressed(BackAwareEditText editText) {
            // Back on the field closes the keyboard, so onPause need not hide it.
            keyboardVisible = false;
        }
    }

    class SearchBackButtonListener implements SearchEditTextLayout.BackButtonListener {

        private SearchBackButtonListener() {}

        @Override
        public void onBackButtonClicked() {
            // The toolbar's back arrow follows the same order of steps as the device back button.
            MainActivity.this.onBackPressed();
        }
    }

    class SearchCollapsedClickListener implements View.OnClickListener {
        private SearchCollapsedClickListener() {}

        @Override
        public void onClick(View v) {
            // Ignored when search is already visible. Otherwise the toolbar expands and the search
            // starts with the field's current text.
            if (!isSearchVisible()) {
                searchLayoutController.showSearch();
                startSearch(searchEditText.getText().toString(), true);
                keyboardVisible = true;
            }
        }
    }

    class SearchTextWatcher implements TextWatcher {
        private SearchTextWatcher() {}

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            final String queryString = s.toString();

            // Only real changes are handled, so writing the same text back does nothing.
            if (!queryString.equals(searchQuery)) {
                searchQuery = queryString;
                // True when the current controller already fits the mode: smart dial while the
                // dialpad is shown, regular search otherwise, and the conversation search, which
                // SearchController.create prefers to both. A non-empty query starts a search only
                // when it doesn't fit, or when no controller exists.
                boolean smartDialChanged = (dialpadShown && searchFragment instanceof SmartDialSearchController)
                        || (!dialpadShown && (searchFragment instanceof RegularSearchController))
                        || searchFragment instanceof ConversationSearchTab;

                // An empty query never starts a search, but it is still forwarded below.
                if (!TextUtils.isEmpty(searchQuery) && !smartDialChanged) {
                    startSearch(searchQuery, true);
                }

                // The query goes to whichever controller exists now, including one that
                // startSearch has just created.
                if (searchFragment != null) {
                    BaseFragment searchFrag = searchFragment.getFragment();
                    if (searchFrag != null) {
                        searchFrag.setQueryString(searchQuery);
                    }
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    class FinishReceiver extends BroadcastReceiver {
        private FinishReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            // Finishes the activity and sets splashPending again, so the next creation waits for
            // the splash first.
            finish();
            splashPending = true;
        }
    }

    class PrivacyPolicyLoadTask extends AsyncTask {

        /**
         * Set while the activity's state is saved or it is destroyed. While set, the result does
         * not run the privacy check.
         */
        boolean stopped;

        private PrivacyPolicyLoadTask() {}

        protected Void waitForSplash(Void... params) {
            try {
                // Sleeps for 1000 milliseconds to hold the splash. An interruption ends the wait
                // early with the same null result.
                Thread.sleep(1000);
            } catch (InterruptedException e) {

            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            // Runs on the main thread after the sleep and passes on to onLoaded. onResume also
            // calls onLoaded directly for a task that finished while stopped.
            onLoaded((Void) o);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return waitForSplash((Void[]) params);
        }

        protected void onLoaded(Void result) {
            // splashPending is cleared only when the check actually runs, so a stopped task keeps
            // the splash pending for the replay in onResume.
            if (!stopped) {
                checkPrivacyPolicy();
                splashPending = false;
            }
        }
    }

    public class ThemeChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Rebuilds the activity when the colors-changed action arrives.
            if (intent.getAction().equals("com.valnorel.android.util.themeframework.ColorsChanged")) {
                recreate();
            }
        }
    }

    static class MainActivityHandler extends Handler {

        private WeakReference<MainActivity> activityRef;

        MainActivityHandler(MainActivity activity) {
            super();
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // The activity is reached only through the weak reference. The message code picks the
            // action.
            final MainActivity activity = activityRef.get();

            switch (msg.what) {
                // Message 101, the code the bus registration uses, refreshes the account header.
                case 101 : {
                    activity.refreshAccountHeader();
                    break;
                }
            }
        }
    }

    class QrButtonClickListener implements View.OnClickListener {

        private QrButtonClickListener() {}

        @Override
        public void onClick(View v) {
            // The button acts only when its resource is on. At the account limit, the add-account
            // dialog shows instead of the scanner.
            if (getResources().getBoolean(R.bool.show_qr_button_in_search_field)) {
                if (AccountLimits.isAccountLimitReached(MainActivity.this)) {
                    AccountLimits.showAddAccountDialog(MainActivity.this);
                } else {
                    UiUtils.openQrScanner(MainActivity.this);
                }
            }
        }
    }

    /**
     * Lets a holder follow this activity's resume and pause. Only one is kept, through
     * setCallback.
     */
    public interface MainActivityCallback {
        void onHostResume();
        void onHostPause();
    }
}
