/*
 * Runs the provisioning and reprovisioning requests from a retained fragment with no UI, and hands
 * each outcome to a ProvisioningHandler. Provisioning callbacks record their result in fields and
 * in the static state code, then call notifyHandler. notifyHandler delivers only while a live
 * activity is attached; otherwise the result waits until onAttach calls it again. State codes are
 * 1 for the account list, 2 for unavailable values, 3 for an error, 4 and 5 for credential retries
 * of provisioning and reprovisioning, and -1 for idle. Because state is static, every instance of
 * this fragment shares it.
 */
package valnorel;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.voxsun.www.R;
import com.valnorel.android.accounts.ProvisioningConfig;
import com.valnorel.android.accounts.ProvisioningXml;
import com.valnorel.android.phone.ValnorelApp;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProvisioningHeadlessFragment extends Fragment {
    /**
     * No switch case matches -1, so while idle notifyHandler only resets the state.
     */
    private static int idleState = -1;
    private static int state = idleState;
    /**
     * Last error: state 3 reads its message, and states 4 and 5 pass it on for the credential
     * retry.
     */
    private VolleyError failure;
    private List<AccountConfig> accountList;
    private ProvisioningHandler handler;
    String provisioningUrl;
    private Map<String, String> unavailableValues = null;
    // reprovision success callback
    Response.Listener<ProvisioningXml> reprovisionSuccess = new Response.Listener<ProvisioningXml>() {
        @Override
        public void onResponse(ProvisioningXml response) {
            handleProvisioningXml(response);
        }

        // Reads unavailable values under key 0; only an empty map forwards the accounts, otherwise
        // a short toast is shown. Either way the fragment removes itself, and a
        // ProvisioningException also removes it after logging.
        public void handleProvisioningXml(ProvisioningXml xml) {
            try {
                ProvisioningConfig config = new ProvisioningConfig(xml);
                List<AccountConfig> accounts = config.getAccountList();
                Map<String, String> errors = config.getUnavalableValues().get(Integer.valueOf(0));
                if (errors.isEmpty()) {
                    handler.onAccountList(accounts);
                } else {
                    Toast.makeText(ValnorelApp.getContext(), ValnorelApp.getContext().getString(R.string.reprovisioning_error), 0).show();
                }
                dismiss();
            } catch (ProvisioningException e) {
                dismiss();
                Log2.log("ProvisioningHeadlessFragment", e.getMessage());
            }
        }
    };
    /**
     * Unavailable values from a first provisioning, re-filed under key 1 before state 2 hands them
     * to onUnavailableValues.
     */
    private Map<Integer, Map<String, String>> unavailableByAccount = new HashMap<Integer, Map<String, String>>();

    // reprovision error callback
    Response.ErrorListener reprovisionError = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError exception) {
            // Credential failures move to state 5, and the handler then retries with credentials.
            if (XmlRequest.needsCredentials(exception)) {
                failure = exception;
                state = 5;
                notifyHandler();
                return;
            }
            // Any other failure goes straight to the handler without using a state code, and the
            // fragment is then removed.
            handler.onError(exception, exception.getMessage());
            dismiss();
        }
    };

    // provision success callback
    Response.Listener<ProvisioningXml> provisionSuccess = new Response.Listener<ProvisioningXml>() {
        @Override
        public void onResponse(ProvisioningXml response) {
            handleProvisioningXml(response);
        }

        // Has three outcomes: null accounts become a state 3 error with the provisioning_error
        // text, an empty unavailable-value map stores the accounts for state 1, and otherwise the
        // values go to state 2. Unlike the reprovisioning path, none of these remove the fragment.
        public void handleProvisioningXml(ProvisioningXml xml) {
            try {
                ProvisioningConfig config = new ProvisioningConfig(xml);
                List<AccountConfig> accounts = config.getAccountList();
                if (accounts == null) {
                    failure = new VolleyError(getString(R.string.provisioning_error));
                    state = 3;
                    notifyHandler();
                    return;
                }
                unavailableValues = config.getUnavalableValues().get(Integer.valueOf(0));
                if (unavailableValues.isEmpty()) {
                    accountList = accounts;
                    state = 1;
                    notifyHandler();
                    return;
                }
                unavailableByAccount.put(1, unavailableValues);
                state = 2;
                notifyHandler();
            } catch (ProvisioningException e) {
                failure = new VolleyError(e);
                state = 3;
                notifyHandler();
            }
        }
    };

    // provision error callback
    Response.ErrorListener provisionError = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError exception) {
            // Records the error as state 3, raised to 4 when XmlRequest reports that credentials
            // are needed, so the handler resends the request instead of receiving onError.
            failure = exception;
            state = 3;
            if (XmlRequest.needsCredentials(exception)) {
                state = 4;
            }
            notifyHandler();
        }
    };

    /**
     * Contract implemented by ProvisioningHandler and, for ForwardingProvisioningHandler, by the
     * host activity.
     */
    public interface ProvisioningListener {
        void onError(Exception exception, String str);

        void onUnavailableValues(Map<Integer, Map<String, String>> map);

        void onAccountList(List<AccountConfig> list);
    }

    /**
     * Must be set before any result reaches notifyHandler, which calls the handler without a null
     * check.
     */
    public void setHandler(ProvisioningHandler handler) {
        this.handler = handler;
    }

    /**
     * On a new thread, waits 3000 ms, then builds the URL from the saved credentials, keeps it in
     * provisioningUrl and sends the request; an interrupt only prints its trace, and the request
     * still goes out.
     */
    public void startProvisioning() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                provisioningUrl = ProvisioningPrefs.buildProvisioningUrl(ValnorelApp.getContext());
                new XmlRequest(provisioningUrl, ProvisioningXml.class, provisionSuccess, provisionError).execute();
            }
        }).start();
    }

    /**
     * Runs for each new host activity, including after recreation, because the instance is
     * retained. It points the handler at the new activity and delivers any result that arrived
     * while no live activity was attached.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (this.handler != null) {
            this.handler.setActivity(activity);
        }
        notifyHandler();
    }

    /**
     * Retaining the instance keeps this fragment, its handler and any pending result across
     * activity recreation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    /**
     * Drops the handler's activity reference when the fragment itself is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.handler != null) {
            this.handler.clear();
        }
    }

    /**
     * Same delayed request as startProvisioning, but it uses the reprovision callbacks and does
     * not store the URL.
     */
    public void startReprovisioning() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                String url = ProvisioningPrefs.buildProvisioningUrl(ValnorelApp.getContext());
                new XmlRequest(url, ProvisioningXml.class, reprovisionSuccess, reprovisionError).execute();
            }
        }).start();
    }

    /**
     * Delivers the pending result once and resets to idle; with no live activity it changes
     * nothing, so a later call can still deliver. Example: a result that arrives during rotation
     * sets state 1, this call skips, and onAttach on the new activity delivers the account list.
     */
    public void notifyHandler() {
        if (isActivityAlive()) {
            switch (state) {
                case 1:
                    this.handler.onAccountList(this.accountList);
                    break;
                case 2:
                    this.handler.onUnavailableValues(this.unavailableByAccount);
                    break;
                case 3:
                    this.handler.onError(this.failure, this.failure.getMessage());
                    break;
                case 4:
                    this.handler.startProvisioning(this.provisionSuccess, this.provisionError, this.failure);
                    break;
                case 5:
                    this.handler.startProvisioning(this.reprovisionSuccess, this.reprovisionError, this.failure);
                    break;
            }
            state = idleState;
        }
    }

    /**
     * Removes this fragment through the host's FragmentManager, skipping the commit when the
     * activity or manager is already destroyed; FragmentManager.isDestroyed exists only from API
     * 17, hence the version check.
     */
    private void dismiss() {
        if (isActivityAlive()) {
            FragmentManager fragmentManager = getActivity().getFragmentManager();
            if (Build.VERSION.SDK_INT < 17 || !fragmentManager.isDestroyed()) {
                fragmentManager.beginTransaction().remove(this).commit();
            }
        }
    }

    /**
     * Below API 17 Activity.isDestroyed does not exist, so any attached activity counts as alive.
     */
    private boolean isActivityAlive() {
        Activity activity = getActivity();
        if (activity != null && (Build.VERSION.SDK_INT < 17 || !activity.isDestroyed())) {
            return true;
        }
        return false;
    }
}
