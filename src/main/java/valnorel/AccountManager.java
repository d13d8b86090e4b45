/*
 * Singleton that runs the lifecycle of the VoIP accounts in the shared core registry (app.core).
 * It registers, connects, stops and unregisters them, and reacts to network changes and to network
 * permission. It persists the active and default flags through AccountDatabase. Two lists carry
 * state between calls. pendingReconnectIds holds accounts that could not connect while the network
 * was disallowed. userIdsToRemove holds users whose removal waits for cleanupRemovedUser.
 * startAccountsIfReady must come after the poll service is running, and it loads accounts only
 * once until setInitialized(false).
 */
package valnorel;

import android.content.Context;
import android.os.PowerManager;
import android.util.SparseArray;

import com.voxsun.www.R;
import com.valnorel.android.phone.PollEventsService;
import com.valnorel.android.phone.ValnorelApp;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AccountManager {
  /**
   * Fixed when the class loads; it only gates the log line in updateNotification.
   */
  private static final boolean DBG = (ValnorelApp.getDebugLevel() >= 1);
  
  /**
   * Created eagerly, so the constructor's registry lookup and AccountCache refresh run once, when
   * the class is first used.
   */
  private static final AccountManager instance = new AccountManager();
  
  private final ValnorelApp app = ValnorelApp.getInstance();
  
  private final VoipContext userManager = VoipContext.getInstance();
  
  /**
   * Account ids that connectAccount parked because the call manager disallowed the network.
   * onNetworkChanged retries them and then clears the list.
   */
  private List<Integer> pendingReconnectIds = new ArrayList<Integer>();
  
  /**
   * Set only after loadAccounts completes without a ServiceException, so a failed load is retried
   * on the next startAccountsIfReady.
   */
  private boolean initialized = false;
  
  private AccountRegistry accounts;
  
  /**
   * Holds user ids, not account ids. They are marked by stopAccount and consumed by
   * cleanupRemovedUser.
   */
  private List<Integer> userIdsToRemove = new ArrayList<Integer>();
  
  private AccountDatabase accountRepository;
  
  /**
   * Partial wake lock held while the stay-awake preference is on and the accounts run, so the CPU
   * keeps registrations and incoming calls going with the screen off.
   */
  private PowerManager.WakeLock stayAwakeLock;
  
  private AccountManager() {
    // The same registry object as app.core, which setDefaultAccount uses directly.
    this.accounts = this.app.core;
    this.accountRepository = AccountDatabase.getInstance();
    AccountCache.getInstance().refresh();
  }
  
  /**
   * Does nothing when accounts are already loaded or the poll service is not running. Passing true
   * makes loadAccounts deactivate every stored account first.
   */
  public void startAccountsIfReady() {
    if (!this.initialized && PollEventsService.isRunning())
      try {
        loadAccounts(true);
        this.initialized = true;
        applyStayAwake();
      } catch (ServiceException e) {
        AppUtils.logException("AccountManager", e);
      }  
  }
  
  /**
   * Adds the account to the registry and settles the default account. The stored default is read
   * before adding, so it reflects the state before this account. If the new account became active
   * and no default was stored, it is saved as the default. If it is the stored default, it is made
   * active. Returns the RegisteredUser found by account id.
   */
  public RegisteredUser registerAccount(AccountConfig accountConfig) {
    AccountConfig currentDefaultAccount = getDefaultAccount();
    // Per-account codec setups are reloaded from the database, so the registered user gets the
    // stored order, not the list held in the config.
    if (accountConfig.isUseSpecificCodecSetup())
      accountConfig.setCodecList(this.accountRepository.getAllCodecsForAccount(accountConfig.getAccountId())); 
    UserAccount userAccount = new UserAccount(this.userManager, accountConfig);
    this.accounts.addAccount(userAccount);
    if (userAccount.equals(this.accounts.getActiveAccount()) && currentDefaultAccount == null) {
      this.accountRepository.setDefaultAccount(accountConfig);
    } else if (currentDefaultAccount != null && currentDefaultAccount.getAccountId() == accountConfig.getAccountId()) {
      this.accounts.setActiveAccount(userAccount);
    } 
    return this.accounts.findInfoByAccountId(accountConfig.getAccountId());
  }
  
  /**
   * Registers the account if needed and always marks it active in the database. Registration is
   * attempted only when the user is not READY, so a ready account is left as is and no 101 event
   * is sent.
   */
  public void connectAccount(AccountConfig account) throws ServiceException {
    RegisteredUser registeredUser = this.accounts.findInfoByAccountId(account.getAccountId());
    if (registeredUser == null)
      registeredUser = registerAccount(account); 
    this.accountRepository.setAccountActive(account.getAccountId(), true);
    if (needsReconnect(registeredUser)) {
      // While the network is disallowed, the id is parked and the status set to DISCONNECTED. That
      // status is what onNetworkAllowed looks for.
      if (!this.app.callManager.isNetworkAllowed()) {
        this.pendingReconnectIds.add(Integer.valueOf(account.getAccountId()));
        registeredUser.setStatus(RegistrationState.DISCONNECTED);
      } else {
        registeredUser.register();
      } 
      this.userManager.getEventDispatcher().dispatch(101, registeredUser);
    } 
  }
  
  /**
   * The account must already be registered, because a null lookup fails at getUserId. Each pending
   * name is upper-cased with the English locale, so "codec_list" maps to CODEC_LIST. A name
   * outside AccountField makes valueOf throw IllegalArgumentException.
   */
  public void applyAccountChanges(AccountConfig accountConfig) {
    RegisteredUser user = this.accounts.findInfoByAccountId(accountConfig.getAccountId());
    UserAccount userAccount = (UserAccount)this.accounts.findAccountByUserId(user.getUserId());
    for (String fieldName : user.getPendingNames()) {
      switch (AccountField.valueOf(fieldName.toUpperCase(Locale.ENGLISH))) {
        case NAME:
          user.setAccountName(accountConfig.getName());
          NotificationHelper.getInstance().updateRegisteredNotification(false);
          break;
        case RINGTONE_URL:
          userAccount.setRingtoneUrl(accountConfig.getRingtoneUrl());
          break;
        case DTMF_STYLE:
          // Codecs are refreshed before the DTMF mode and style are applied.
          user.refreshCodecs(accountConfig);
          user.updateDtmfMode(accountConfig);
          user.applyDtmfStyle(accountConfig);
          break;
        case CODEC_LIST:
          user.refreshCodecs(accountConfig);
          // After a codec change, only SIP accounts re-enable telephone events.
          if (accountConfig.getType().equals(Protocol.PROTO_SIP))
            user.enableTelEvent(); 
          break;
        case USE_PRECONDITIONS:
          user.applyRtpSettings(accountConfig);
          break;
        case ENABLE_USER_REG_EVENT:
          user.applyNetworkSettings(accountConfig);
          break;
        case ENABLE_VIDEO_FMTP:
          user.applyMediaSettings(accountConfig);
          break;
      } 
    } 
    // Cleared only after every pending name was applied; an exception in the loop leaves them in
    // place.
    user.clearPendingNames();
  }
  
  /**
   * Stops every stored account with a state reset. Views are notified only when updateAccountState
   * is true.
   */
  public void disconnectAll(boolean updateAccountState) {
    List<AccountConfig> accountsList = this.accountRepository.getAccountList();
    int accountsCount = accountsList.size();
    for (int i = 0; i < accountsCount; i++) {
      AccountConfig accountConfig = accountsList.get(i);
      stopAccount(accountConfig, updateAccountState, true, false);
    } 
  }
  
  /**
   * Returns at once for an account with no registered user. isCurrentlyUnregistered is captured
   * before the status changes below. A registered account that is reset is marked for later
   * removal in cleanupRemovedUser. One already NOT_REGISTERED is removed right away in
   * resetAccountState.
   */
  public void stopAccount(AccountConfig accountConfig, boolean notifyViews, boolean resetState, boolean setDisconnected) {
    RegisteredUser user = this.accounts.findInfoByAccountId(accountConfig.getAccountId());
    if (user == null)
      return; 
    this.accountRepository.setAccountActive(user.getAccountId(), false);
    boolean isCurrentlyUnregistered = user.getStatus().equals(RegistrationState.NOT_REGISTERED);
    if (resetState && !isCurrentlyUnregistered)
      markForRemoval(user.getAccountId()); 
    // Unregistering needs the running poll service. On failure, the unregister is handed to
    // userManager for a retry instead of being dropped.
    if (PollEventsService.isRunning()) {
      try {
        if (false) {
          throw (ServiceException) null;
        }
        user.unregister();
      } catch (ServiceException e) {
        Log2.log("AccountManager", "Unregister account wrapper exception occured. userId=" + user.getUserId() + " user=" + user.toString());
        this.userManager.retryUnregister(user.getUserId());
      } 
    } 
    // DISCONNECTED makes the account eligible for onNetworkAllowed; NOT_REGISTERED keeps it off
    // until connected explicitly.
    if (setDisconnected) {
      user.setStatus(RegistrationState.DISCONNECTED);
    } else {
      user.setStatus(RegistrationState.NOT_REGISTERED);
    } 
    if (notifyViews)
      this.userManager.getEventDispatcher().dispatch(101, user); 
    UserAccount.refreshAll();
    if (resetState)
      resetAccountState(accountConfig.getAccountId(), isCurrentlyUnregistered); 
    updateNotification();
  }
  
  public void markForRemoval(int accountId) {
    RegisteredUser user = this.accounts.findInfoByAccountId(accountId);
    if (user != null) {
      int userId = user.getUserId();
      this.userIdsToRemove.add(Integer.valueOf(userId));
    } 
  }
  
  public void updateNotification() {
    if (DBG)
      Log2.log("AccountManager", "updateNotification"); 
    NotificationHelper.getInstance().updateRegisteredNotification(true);
  }
  
  public void onNetworkChanged() {
    // The active list is read before stopAccount clears the active flags, so the reconnect loop
    // below uses the same snapshot of accounts.
    List<AccountConfig> list = this.accountRepository.queryAccounts("is_active = 1");
    int count = list.size();
    boolean serviceRunning = PollEventsService.isRunning();
    // A state reset happens only when the poll service is not running, since the accounts will not
    // be reconnected here.
    boolean shouldReset = !serviceRunning;
    for (int i = 0; i < count; i++) {
      AccountConfig accountConfig = list.get(i);
      stopAccount(accountConfig, true, shouldReset, false);
    } 
    if (!serviceRunning) {
      // Whether a network change may start the poll service is a resource switch.
      if (this.app.getApplicationContext().getResources().getBoolean(R.bool.enable_poll_event_service_start_on_network_change)) {
        AppUtils.startPollService();
      } 
    } else {
      int index = 0;
      for (; index < count; index++) {
        AccountConfig accountConfig = list.get(index);
        try {
          connectAccount(accountConfig);
        } catch (ServiceException e) {
          AppUtils.logException("AccountManager", e);
        } 
      } 
      // Parked ids are retried only once the network is allowed. The list is cleared afterwards,
      // including ids whose account no longer exists.
      if (!this.pendingReconnectIds.isEmpty() && this.app.callManager.isNetworkAllowed()) {
        for (index = 0; index < this.pendingReconnectIds.size(); index++) {
          AccountConfig accountConfig = this.accountRepository.getAccountById(((Integer)this.pendingReconnectIds.get(index)).intValue());
          if (accountConfig != null)
            try {
              connectAccount(accountConfig);
            } catch (ServiceException e) {
              AppUtils.logException("AccountManager", e);
            }  
        } 
        this.pendingReconnectIds.clear();
      } 
    } 
  }
  
  /**
   * Reconnects only accounts whose user is DISCONNECTED, taken from AccountCache. NOT_REGISTERED
   * users stay off. A ServiceException skips that one account and the loop continues.
   */
  public void onNetworkAllowed() {
    SparseArray<AccountConfig> accounts = AccountCache.getInstance().getAccounts();
    for (int i = 0; i < accounts.size(); i++) {
      try {
        AccountConfig accountConfig = (AccountConfig)accounts.valueAt(i);
        RegisteredUser user = this.accounts.findInfoByAccountId(accountConfig.getAccountId());
        if (user != null && 
          user.getStatus().equals(RegistrationState.DISCONNECTED))
          connectAccount(accountConfig); 
      } catch (ServiceException e) {
        AppUtils.logException("AccountManager", e);
      } 
    } 
  }
  
  /**
   * Stops with DISCONNECTED status, so onNetworkAllowed can bring these accounts back later.
   */
  public void onNetworkDisallowed() {
    List<AccountConfig> activeAccountsList = this.accountRepository.queryAccounts("is_active = 1");
    int activeAccountsCount = activeAccountsList.size();
    for (int i = 0; i < activeAccountsCount; i++) {
      AccountConfig accountConfig = activeAccountsList.get(i);
      RegisteredUser user = this.accounts.findInfoByAccountId(accountConfig.getAccountId());
      if (user != null)
        stopAccount(accountConfig, true, false, true); 
    } 
  }
  
  /**
   * Acts as a toggle on the stored flag: an active account is stopped without a reset, and an
   * inactive one is connected.
   */
  public void applyActiveState(AccountConfig accountConfig) {
    try {
      if (accountConfig.isActive()) {
        stopAccount(accountConfig, true, false, false);
      } else {
        connectAccount(accountConfig);
      } 
    } catch (ServiceException e) {
      AppUtils.logException("AccountManager", e);
    } 
  }
  
  /**
   * Takes a user id and does nothing unless the poll service runs. A user marked by stopAccount is
   * removed and unmarked. A pending unregister is retried.
   */
  public void cleanupRemovedUser(int userId) {
    if (!PollEventsService.isRunning()) {
      return;
    } 
    if (this.userIdsToRemove.contains(Integer.valueOf(userId))) {
      removeUser(userId);
      this.userIdsToRemove.remove(Integer.valueOf(userId));
    } 
    if (this.userManager.isUnregisterPending(userId)) {
      this.userManager.retryUnregister(userId);
    } 
  }
  
  public boolean isInitialized() {
    return this.initialized;
  }
  
  public void setInitialized(boolean initialized) {
    this.initialized = initialized;
    // Accounts no longer loaded need no wake lock; startAccountsIfReady takes it again.
    if (!initialized)
      resetStayAwake();
  }
  
  /**
   * Releases the stay-awake wake lock if it is held.
   */
  public synchronized void resetStayAwake() {
    if (this.stayAwakeLock != null && this.stayAwakeLock.isHeld())
      this.stayAwakeLock.release(); 
  }
  
  /**
   * Holds the wake lock when the stay-awake preference (off by default) is on and the poll
   * service runs; otherwise releases it.
   */
  public synchronized void applyStayAwake() {
    boolean stayAwake = this.app.getPrefs().getBoolean(this.app.getString(R.string.pref_key_stay_awake), false);
    if (!stayAwake || !PollEventsService.isRunning()) {
      resetStayAwake();
      return;
    } 
    if (this.stayAwakeLock == null) {
      PowerManager powerManager = (PowerManager)this.app.getSystemService(Context.POWER_SERVICE);
      this.stayAwakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AccountManager:StayAwake");
      // Not reference counted: one release undoes any number of acquires.
      this.stayAwakeLock.setReferenceCounted(false);
    } 
    if (!this.stayAwakeLock.isHeld())
      this.stayAwakeLock.acquire(); 
  }
  
  /**
   * With true, every account is first deactivated, so only those with enable-on-start become
   * active again through connectAccount. Removal marks and user state are cleared before all
   * stored accounts are re-registered. A ServiceException from connectAccount stops the loop and
   * reaches the caller.
   */
  private void loadAccounts(boolean connectActiveAccounts) throws ServiceException {
    if (connectActiveAccounts)
      this.accountRepository.deactivateAllAccounts(); 
    List<AccountConfig> accountList = this.accountRepository.getAccountList();
    this.userIdsToRemove.clear();
    this.userManager.resetUserState();
    int accountCount = accountList.size();
    for (int i = 0; i < accountCount; i++) {
      AccountConfig accountConfig = accountList.get(i);
      registerAccount(accountConfig);
      if (accountConfig.isEnableOnStart())
        connectAccount(accountConfig); 
    } 
    if (FeatureFlags.isPresenceEnabled()) {
      // Presence starts, and own presence is re-applied, after the accounts are registered.
      PresenceWatcherManager.getInstance().start();
      PresenceInfo presence = PresenceWatcherManager.getInstance().getOwnPresence();
      PresenceWatcherManager.getInstance().setOwnPresence(presence);
    } 
  }
  
  private AccountConfig getDefaultAccount() {
    return this.accountRepository.getDefaultAccount();
  }
  
  /**
   * Changes nothing, and shows no toast, when the account is already active. Otherwise it makes
   * the account active, stores it as default and shows its name. It must already be registered.
   */
  public void setDefaultAccount(AccountConfig accountConfig) {
    RegisteredUser user = this.app.core.findInfoByAccountId(accountConfig.getAccountId());
    Account account = this.app.core.findAccountByUserId(user.getUserId());
    if (!account.equals(this.app.core.getActiveAccount())) {
      this.app.core.setActiveAccount(account);
      this.accountRepository.setDefaultAccount(accountConfig);
      ToastUtils.showAppToastText(this.app.getString(R.string.toast_change_default_account, new Object[] { accountConfig.getName() }));
    } 
  }
  
  /**
   * A missing user counts as not needing a reconnect.
   */
  private boolean needsReconnect(RegisteredUser user) {
    return (user != null && !user.getStatus().equals(RegistrationState.READY));
  }
  
  /**
   * Removes the account from the registry and clears its init thread. The user itself is removed
   * only when it was already not registered and the poll service runs; otherwise userIdsToRemove
   * covers it.
   */
  private void resetAccountState(int accountId, boolean wasNotRegistered) {
    RegisteredUser user = this.accounts.findInfoByAccountId(accountId);
    Account account = this.accounts.findAccountByUserId(user.getUserId());
    int userId = user.getUserId();
    this.accounts.removeAccount(account);
    user.clearInitThread();
    if (wasNotRegistered && PollEventsService.isRunning())
      removeUser(userId); 
  }
  
  private void removeUser(int userId) {
    // A user id of -1 is skipped. A failed removal is logged, and a debug log is sent when that
    // feature is on.
    if (userId != -1) {
      try {
        if (false) {
          throw (ServiceException) null;
        }
        this.userManager.onSessionRemoved(userId);
      } catch (ServiceException e) {
        Log2.log("AccountManager", "Remove user failure userId = " + userId);
        if (FeatureFlags.isDebugLogUploadEnabled())
          SendDebugLogRequest.send("AccountManager", e, 
              VoipContext.getInstance().getDebugLogFilename()); 
      } 
    } 
  }
  
  public static AccountManager getInstance() {
    return instance;
  }
  
  /**
   * Constants matched against upper-cased pending field names in applyAccountChanges; names with
   * no constant here make valueOf throw.
   */
  public enum AccountField {
    NAME, RINGTONE_URL, DTMF_STYLE, CODEC_LIST, USE_PRECONDITIONS, ENABLE_USER_REG_EVENT, ENABLE_VIDEO_FMTP;
  }
}
