/*
 * Creates and stores one account for an activity, then closes that activity. Subclasses supply the
 * account and how success and errors are shown. startAccountCreation passes the account to an
 * AccountRecorder, which calls back through onAccountCreated or onFailure. Both callbacks set
 * result code 2009 and finish the activity.
 */
package valnorel;

import android.app.Activity;
import android.database.sqlite.SQLiteException;

import com.voxsun.www.R;

public abstract class AbstractAccountCreator implements AccountRecorder.RecorderCallback {
  protected Activity activity;
  
  public AbstractAccountCreator(Activity activity) {
    this.activity = activity;
  }
  
  @Override
  public void onAccountCreated(AccountConfig account) {
    showSuccess(account);
    finishWithResult();
  }
  
  @Override
  public void onFailure() {
    finishWithResult();
  }
  
  protected void startAccountCreation() {
    AccountRecorder record = new AccountRecorder(getAccount(), this.activity, this, getAccount().getCodecList());
    // A SQLiteException is shown with its own message, while a ServiceException gets the generic
    // QR creation failure text. Neither path finishes the activity here; showError decides that.
    try {
      record.save();
    } catch (SQLiteException e) {
      showError(e, e.getMessage());
    } catch (ServiceException e) {
      showError(e, this.activity.getString(R.string.toast_qr_create_account_failed));
    } 
  }
  
  private void finishWithResult() {
    this.activity.setResult(2009);
    this.activity.finish();
  }
  
  protected abstract AccountConfig getAccount();
  
  protected abstract void showError(Exception e, String message);
  
  protected abstract void showSuccess(AccountConfig account);
}
