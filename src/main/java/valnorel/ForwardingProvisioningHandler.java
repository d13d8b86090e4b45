/*
 * Passes every provisioning result straight to the current activity by casting it to
 * ProvisioningListener. The activity given to the constructor or to setActivity must therefore
 * implement that interface, or each callback throws ClassCastException.
 */
package valnorel;

import android.app.Activity;

import java.util.List;
import java.util.Map;

public class ForwardingProvisioningHandler extends ProvisioningHandler {
    public ForwardingProvisioningHandler(Activity activity) {
        super(activity);
    }

    @Override
    public void onAccountList(List<AccountConfig> accounts) {
        ((ProvisioningHeadlessFragment.ProvisioningListener) this.activity).onAccountList(accounts);
    }

    @Override
    public void onError(Exception exception, String message) {
        ((ProvisioningHeadlessFragment.ProvisioningListener) this.activity).onError(exception, message);
    }

    @Override
    public void onUnavailableValues(Map<Integer, Map<String, String>> unavailableValues) {
        ((ProvisioningHeadlessFragment.ProvisioningListener) this.activity).onUnavailableValues(unavailableValues);
    }
}
