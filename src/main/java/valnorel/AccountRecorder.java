/*
 * Stores a new account, starts it and reports the outcome through RecorderCallback. A resource
 * flag picks one of two modes. In the first, all existing accounts are disconnected and deleted
 * before the insert. In the second, an account with the same name triggers DuplicateAccountDialog,
 * and the insert waits for onResolved. The insert writes the row, takes its id, saves codec orders
 * and dial settings, then connects or only registers the account through app.wrapper.
 */
package valnorel;

import android.content.Context;
import android.database.sqlite.SQLiteException;

import com.voxsun.www.R;
import com.valnorel.android.phone.ValnorelApp;

import java.util.List;

public class AccountRecorder implements DuplicateAccountDialog.DuplicateAccountListener {
  private final ValnorelApp app = ValnorelApp.getInstance();
  
  private AccountConfig account;
  
  private AccountConfig existingAccount;
  
  private AccountDatabase repository = AccountDatabase.getInstance();
  
  private boolean alwaysDelete;
  
  private Context context;
  
  private RecorderCallback callback;
  
  private List<Codec> codecs;
  
  public AccountRecorder(AccountConfig account, Context context, RecorderCallback callback, List<Codec> codecs) {
    // The mode flag is read once, at construction.
    this.alwaysDelete = context.getResources().getBoolean(R.bool.account_recorder_always_delete);
    this.callback = callback;
    this.account = account;
    this.context = context;
    this.codecs = codecs;
  }
  
  /**
   * Errors on the direct insert path propagate to the caller. When the dialog is shown, this
   * returns without inserting.
   */
  public void save() throws ServiceException {
    if (this.alwaysDelete) {
      saveAlwaysDelete();
    } else {
      saveWithDuplicateCheck();
    } 
  }
  
  /**
   * Runs after the duplicate dialog resolves, when there is no caller left to throw to. Failures
   * are shown as a toast and reported through onFailure.
   */
  @Override
  public void onResolved() {
    try {
      insertAndNotify();
    } catch (SQLiteException e) {
      AppUtils.showQrParseError("AccountRecorder", e.getMessage(), e.getMessage());
      this.callback.onFailure();
    } catch (ServiceException e) {
      AppUtils.showQrParseError("AccountRecorder", this.app.getString(R.string.toast_qr_create_account_failed), e
          .getMessage());
      this.callback.onFailure();
    } 
  }
  
  private void saveAlwaysDelete() throws ServiceException {
    disconnectAndClear();
    insertAndNotify();
  }
  
  private void saveWithDuplicateCheck() throws ServiceException {
    // Duplicates are found by account name alone.
    this.existingAccount = this.repository.getAccountByName(this.account.getName());
    if (this.existingAccount != null) {
      showDuplicateDialog();
    } else {
      insertAndNotify();
    } 
  }
  
  private void showDuplicateDialog() {
    DuplicateAccountDialog dialog = new DuplicateAccountDialog(this.context, this.existingAccount, this.account, this);
    dialog.show(ActivityLookup.getActivity(this.context).getFragmentManager());
  }
  
  private void insertAndNotify() throws ServiceException {
    insertAccount();
    this.callback.onAccountCreated(this.account);
  }
  
  private void insertAccount() throws ServiceException {
    // A non-null codec list flags the account for a per-account codec setup before the row is
    // written, so the stored row carries the flag.
    if (this.codecs != null)
      this.account.setUseSpecificCodecSetup(true); 
    long accountId = this.repository.insertAccount(this.account);
    // An id of -1 means the insert failed. It is raised as a SQLiteException, whose message
    // AbstractAccountCreator shows as is.
    if (accountId == -1L)
      throw new SQLiteException(this.app.getString(R.string.msg_insert_account_failed)); 
    this.account.setAccountId((int)accountId);
    if (this.codecs != null)
      saveCodecLists(); 
    AccountSettingsWriter.saveDialSettings(this.account);
    // Enable-on-start accounts are registered and connected; the others are only registered.
    if (this.account.isEnableOnStart()) {
      this.app.wrapper.connectAccount(this.account);
    } else {
      this.app.wrapper.registerAccount(this.account);
    } 
  }
  
  private void saveCodecLists() {
    // The same list is applied to the audio and the video table. Matching is by payload type, so
    // each table reorders only the codecs it holds.
    AccountSettingsWriter.saveCodecOrder("account_codec", this.codecs, this.account);
    AccountSettingsWriter.saveCodecOrder("account_video_codec", this.codecs, this.account);
  }
  
  private void disconnectAndClear() {
    // Connections are stopped before the rows are deleted, with no view updates.
    this.app.wrapper.disconnectAll(false);
    this.repository.deleteAllAccounts();
  }
  
  public static interface RecorderCallback {
    void onAccountCreated(AccountConfig account);
    
    void onFailure();
  }
}
