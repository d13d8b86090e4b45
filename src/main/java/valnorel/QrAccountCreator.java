/*
 * Creates accounts from remote provisioning. The request URL is a base plus either preset text or
 * the account id parsed from a scanned QR code. The returned XML is fetched with Volley and its
 * accounts are walked on a worker thread. Each account is created on the main thread, asks for
 * credentials in a dialog, or is queued in pendingValues when other values are missing. The worker
 * blocks on waitingForCredentials after each account, so only one is handled at a time. Queued
 * accounts are shown together in one error dialog at the end. Creation results go through
 * AbstractAccountCreator's callbacks.
 */
package valnorel;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.voxsun.www.R;
import com.valnorel.android.accounts.ProvisioningConfig;
import com.valnorel.android.accounts.ProvisioningXml;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QrAccountCreator extends AbstractAccountCreator implements ProviderCredentialsDialog.CredentialsListener {
  /**
   * Told only when the provisioning request was cancelled.
   */
  private CancelListener listener;
  
  /**
   * Must be set through setScanResult before startProvisioning whenever no preset text was given.
   */
  private com.google.zxing.Result scanResult;
  
  /**
   * Set only by parseScanResult; applyPasswordFromQr returns before reading it when preset text
   * was used.
   */
  private QrCredentials qrCredentials;
  
  /**
   * The account being processed. getAccount returns it, so startAccountCreation stores whichever
   * account the worker set last.
   */
  private AccountConfig pendingAccount;
  
  String provisioningUrl;
  
  /**
   * 1-based index of the current account, used as the key in pendingValues.
   */
  private int accountIndex = 0;
  
  private String presetScanText;
  
  /**
   * Missing values of the current account, keyed by label strings such as the username and
   * password labels.
   */
  private Map<String, String> unavailableValues = null;
  
  private boolean hasPresetText = false;
  
  /**
   * True while the credentials dialog is open or a posted creation has not yet run; the worker
   * thread polls it.
   */
  private volatile boolean waitingForCredentials = false;
  
  /**
   * Maps the 1-based account index to the values still missing for accounts that were not created.
   */
  private Map<Integer, Map<String, String>> pendingValues = new HashMap<Integer, Map<String, String>>();
  
  public QrAccountCreator(Activity activity) {
    super(activity);
  }
  
  public QrAccountCreator(Activity activity, String text) {
    super(activity);
    if (text != null) {
      this.presetScanText = text;
      this.hasPresetText = true;
    } 
  }
  
  public QrAccountCreator(Activity activity, String text, CancelListener listener) {
    super(activity);
    if (text != null) {
      this.presetScanText = text;
      this.hasPresetText = true;
    } 
    this.listener = listener;
  }
  
  /**
   * Concatenates the base URL and the scan text, so a base "B/" and id "42" request "B/42". The
   * retry policy (5000 ms, 0 retries) stops Volley from retrying on its own; retries go through
   * XmlRequest.retry in the error handler.
   */
  public void startProvisioning() {
    try {
      this.provisioningUrl = FeatureFlags.getProvisioningBaseUrl() + resolveScanText();
      XmlRequest request = new XmlRequest(this.provisioningUrl, ProvisioningXml.class, this.provisioningCallback, this.provisioningErrorHandler);
      request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1.0F));
      request.execute();
    } catch (ProvisioningException e) {
      showError(e, e.getMessage());
    } 
  }
  
  public void setScanResult(com.google.zxing.Result result) {
    this.scanResult = result;
  }
  
  @Override
  protected void showError(Exception e, String message) {
    // Drops everything up to the first colon: "12: Bad password" yields "Bad password". With no
    // colon the prefix is empty and the whole message is kept. Every occurrence of the prefix is
    // removed, not only the first.
    String accountId = message.substring(0, message.indexOf(':') + 1);
    String detail = message.replace(accountId, "");
    detail = detail.trim();
    AppUtils.showQrParseError("QrResult", detail, e.getMessage());
    this.activity.finish();
  }
  
  @Override
  protected AccountConfig getAccount() {
    return this.pendingAccount;
  }
  
  @Override
  protected void showSuccess(AccountConfig account) {
    // 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.activity.getApplicationContext(), this.activity
        .getString(R.string.toast_qr_account_create_success, new Object[] { account.getName() }), 1).show();
  }
  
  private Response.ErrorListener provisioningErrorHandler = new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        // A retryable error is sent again with this same listener. A cancellation goes to the
        // listener. Any other error is shown only if it has a message, so a null message is
        // dropped silently.
        if (XmlRequest.shouldRetry(error)) {
          XmlRequest.retry(QrAccountCreator.this.activity, error.getMessage(), QrAccountCreator.this.provisioningUrl, ProvisioningXml.class, QrAccountCreator.this.provisioningCallback, this);
        } else if (error.getClass().equals(CancelledRequestException.class)) {
          if (QrAccountCreator.this.listener != null)
            QrAccountCreator.this.listener.onCancelled(); 
        } else if (error.getMessage() != null) {
          QrAccountCreator.this.showError(error, error.getMessage());
        } 
      }
    };
  
  private Response.Listener<ProvisioningXml> provisioningCallback = new Response.Listener<ProvisioningXml>() {
      @Override
      public void onResponse(ProvisioningXml response) {
        processProvisioning(response);
      }
      
      // Runs on a new thread so the credential waits below do not block the main thread. A
      // ProvisioningException leaves the list null, which is reported as the generic provisioning
      // error.
      public void processProvisioning(final ProvisioningXml response) {
        (new Thread() {
            @Override
            public void run() {
              super.run();
              ProvisioningConfig provisioningConfig = new ProvisioningConfig(response);
              List<AccountConfig> accounts = null;
              try {
                accounts = provisioningConfig.getAccountList();
              } catch (ProvisioningException e1) {
                e1.printStackTrace();
              } 
              if (accounts == null) {
                VolleyError provisioning_error = new VolleyError(QrAccountCreator.this.activity.getString(R.string.provisioning_error));
                QrAccountCreator.this.showError(provisioning_error, provisioning_error.getMessage());
              } else {
                for (int i = 0; i < accounts.size(); i++) {
                  QrAccountCreator.this.pendingAccount = (AccountConfig)accounts.get(i);
                  QrAccountCreator.this.accountIndex = i + 1;
                  if (QrAccountCreator.this.pendingAccount != null) {
                    QrAccountCreator.this.unavailableValues = (Map<String, String>)provisioningConfig.getUnavalableValues().get(i);
                    QrAccountCreator.this.applyPasswordFromQr(QrAccountCreator.this.unavailableValues);
                    // With nothing missing the account is created. If values are missing but
                    // neither the username nor the password, the account is queued and not
                    // created. If the username or password is missing, the dialog asks for it.
                    if (QrAccountCreator.this.unavailableValues.isEmpty()) {
                      QrAccountCreator.this.waitingForCredentials = true;
                      QrAccountCreator.this.createAccountOnMainThread();
                    } else if (!QrAccountCreator.this.unavailableValues.containsKey(QrAccountCreator.this.activity.getString(R.string.pref_label_username)) && 
                      !QrAccountCreator.this.unavailableValues.containsKey(QrAccountCreator.this.activity.getString(R.string.pref_label_password))) {
                      QrAccountCreator.this.pendingValues.put(Integer.valueOf(QrAccountCreator.this.accountIndex), QrAccountCreator.this.unavailableValues);
                    } else {
                      QrAccountCreator.this.waitingForCredentials = true;
                      QrAccountCreator.this.showCredentialsDialog();
                    } 
                  } 
                  // Blocks until onCredentialsEntered or the posted creation clears the flag;
                  // returns at once when neither was started.
                  QrAccountCreator.this.waitForCredentials();
                } 
                // Queued accounts are reported once, after the last account was handled.
                if (!QrAccountCreator.this.pendingValues.isEmpty()) {
                  QrAccountCreator.this.showProvisioningErrors(QrAccountCreator.this.pendingValues);
                } 
              } 
            }
          }).start();
      }
    };
  
  public void setListener(CancelListener listener) {
    this.listener = listener;
  }
  
  @Override
  public void onCredentialsEntered(String username, String password) {
    this.pendingAccount.setUsername(username);
    this.pendingAccount.setPassword(password);
    if (this.unavailableValues != null) {
      this.unavailableValues.remove(this.activity.getString(R.string.pref_label_username));
      this.unavailableValues.remove(this.activity.getString(R.string.pref_label_password));
    } 
    if (this.unavailableValues != null && !this.unavailableValues.isEmpty()) {
      this.pendingValues.put(Integer.valueOf(this.accountIndex), this.unavailableValues);
    } else {
      startAccountCreation();
    } 
    this.waitingForCredentials = false;
  }
  
  @Override
  public void onCredentialsCancelled() {
    // The account is skipped; the worker goes on with the next one.
    this.waitingForCredentials = false;
  }
  
  /**
   * Preset text takes precedence over the QR scan.
   */
  private String resolveScanText() throws ProvisioningException {
    String text = this.hasPresetText ? this.presetScanText : parseScanResult();
    return text;
  }
  
  /**
   * Parses the scanned text as a Uri and keeps the credentials for the password step.
   */
  private String parseScanResult() throws ProvisioningException {
    if (this.scanResult == null)
      throw new ProvisioningException("QR code scan result is missing"); 
    this.qrCredentials = QrCredentials.parse(Uri.parse(this.scanResult.getText()));
    return this.qrCredentials.getAccountId();
  }
  
  /**
   * Does nothing if the account already has a password or preset text was used, since no QR code
   * was parsed then. Otherwise it takes the QR password and removes the password from the missing
   * values.
   */
  private void applyPasswordFromQr(Map<String, String> unavailableValues) {
    if (!TextUtils.isEmpty(this.pendingAccount.getPassword()))
      return; 
    if (this.hasPresetText)
      return; 
    String password = this.qrCredentials.getPassword();
    this.pendingAccount.setPassword(password);
    unavailableValues.remove(this.activity.getString(R.string.pref_label_password));
  }
  
  /**
   * Called from the worker thread. If the activity is finishing or destroyed, the flag is cleared
   * so the worker does not wait forever. isDestroyed exists only from API 17.
   */
  private void showCredentialsDialog() {
    ProviderCredentialsDialog credentialsDialog = new ProviderCredentialsDialog(this, this.pendingAccount.getUsername());
    credentialsDialog.builder()
      .setTitle(this.activity.getString(R.string.msg_enter_credentials))
      .setNegativeButton(this.activity.getString(R.string.button_cancel));
    if (this.activity == null || this.activity.isFinishing()) {
      this.waitingForCredentials = false;
      return; 
    }
    if (Build.VERSION.SDK_INT >= 17) {
      if (!this.activity.isDestroyed())
        credentialsDialog.show(this.activity.getFragmentManager()); 
      else
        this.waitingForCredentials = false;
    } else {
      credentialsDialog.show(this.activity.getFragmentManager());
    } 
  }
  
  private void showProvisioningErrors(Map<Integer, Map<String, String>> unavailableValues) {
    ProvisioningErrorDialog provisioningErrorDialog = new ProvisioningErrorDialog(unavailableValues);
    provisioningErrorDialog.builder()
      .setTitle(this.activity.getString(R.string.provisioning_error_dialog_title));
    provisioningErrorDialog.show(this.activity.getFragmentManager());
  }
  
  /**
   * Polls every 100 ms; an interruption is logged and the wait goes on.
   */
  private void waitForCredentials() {
    while (this.waitingForCredentials) {
      try {
        Thread.sleep(100L);
      } catch (InterruptedException e) {
        e.printStackTrace();
      } 
    } 
  }
  
  /**
   * A short-lived thread posts the creation to the activity's main looper. The finally block
   * clears the flag even if creation throws, so the worker always resumes.
   */
  private void createAccountOnMainThread() {
    (new Thread(new Runnable() {
          
          @Override
          public void run() {
            Handler mainHandler = new Handler(QrAccountCreator.this.activity.getMainLooper());
            mainHandler.post(new Runnable() {
                  @Override
                  public void run() {
                    try {
                      QrAccountCreator.this.startAccountCreation();
                    } finally {
                      QrAccountCreator.this.waitingForCredentials = false;
                    }
                  }
                });
          }
        }))
      .start();
  }
  
  public static interface CancelListener {
    void onCancelled();
  }
}
