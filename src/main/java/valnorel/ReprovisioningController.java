/*
 * Applies reprovisioned accounts to the accounts already stored on the device, matched by
 * username, and only logs errors. Each matched account is updated through AccountUpdater on its
 * own thread, since that update can block while it waits for registration to settle.
 */
package valnorel;

import android.app.Activity;

import com.android.volley.VolleyError;
import com.voxsun.www.R;
import com.valnorel.android.phone.ValnorelApp;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ReprovisioningController extends ProvisioningHandler {
    public ReprovisioningController(Activity activity) {
        super(activity);
    }

    @Override
    public void onAccountList(List<AccountConfig> accountList) {
        // A null list is turned into the provisioning_error message and routed through onError, so
        // it is only logged.
        if (accountList == null) {
            VolleyError e = new VolleyError(ValnorelApp.getContext().getString(R.string.provisioning_error));
            onError(e, e.getMessage());
            return;
        }
        // Incoming accounts whose username matches no stored account are skipped; a match takes
        // the stored account id so the update targets that entry. Example: incoming username 100,
        // matching stored id 3, is given id 3 and updated.
        for (int i = 0; i < accountList.size(); i++) {
            final AccountConfig account = accountList.get(i);
            if (account != null) {
                Iterator<AccountConfig> accountIterator = AccountDatabase.getInstance().getAccountList().iterator();
                while (accountIterator.hasNext()) {
                    final AccountConfig currAccount = accountIterator.next();
                    if (currAccount.getUsername().equals(account.getUsername())) {
                        account.setAccountId(currAccount.getAccountId());
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                AccountUpdater.updateAccount(account);
                            }
                        }).start();
                    }
                }
            }
        }
    }

    @Override
    public void onError(Exception exception, String msg) {
        // Removes everything up to and including the first colon (char 58), then trims, so "Error:
        // timeout" logs as "timeout". With no colon, the removed prefix is empty and the message
        // is logged only trimmed.
        Log2.log("ReprovisioningController", msg.replace(msg.substring(0, msg.indexOf(58) + 1), "").trim());
    }

    /**
     * Unavailable values are ignored during reprovisioning.
     */
    @Override
    public void onUnavailableValues(Map<Integer, Map<String, String>> map) {
    }
}
