/*
 * Base for receivers of provisioning results: subclasses implement the three listener callbacks,
 * and this class keeps the activity they act on and can resend the request with saved credentials.
 * ProvisioningHeadlessFragment re-points it with setActivity on each attach and calls clear on
 * destroy, so activity is null from a destroy until the next attach.
 */
package valnorel;

import android.app.Activity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.valnorel.android.accounts.ProvisioningXml;
import com.valnorel.android.phone.ValnorelApp;

import java.util.List;
import java.util.Map;

public abstract class ProvisioningHandler implements ProvisioningHeadlessFragment.ProvisioningListener {
    protected Activity activity;

    @Override
    public abstract void onAccountList(List<AccountConfig> list);

    @Override
    public abstract void onError(Exception exception, String str);

    @Override
    public abstract void onUnavailableValues(Map<Integer, Map<String, String>> map);

    public ProvisioningHandler(Activity activity) {
        this.activity = activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Used after a credential failure; builds the URL from the saved credentials and passes it,
     * the failed request's error message and the caller's callbacks to
     * XmlRequest.requestWithCredentials.
     */
    public void startProvisioning(Response.Listener provisionSuccess, Response.ErrorListener provisionError, VolleyError exception) {
        XmlRequest.requestWithCredentials(ActivityLookup.fromActivity(this.activity), exception.getMessage(), ProvisioningPrefs.buildProvisioningUrl(ValnorelApp.getContext()), ProvisioningXml.class, provisionSuccess, provisionError);
    }

    public void clear() {
        if (this.activity != null) {
            this.activity = null;
        }
    }
}
