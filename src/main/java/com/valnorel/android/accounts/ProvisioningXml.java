package com.valnorel.android.accounts;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * A provisioning document, as answered by the provisioning server (by QR id or by username and
 * password):
 * <pre>
 * &lt;provisioning&gt;
 *   &lt;prov_version&gt;1.13&lt;/prov_version&gt;
 *   &lt;customer_sid/&gt;
 *   &lt;diagnostics&gt;...&lt;/diagnostics&gt;
 *   &lt;accounts&gt;&lt;account&gt;...&lt;/account&gt;&lt;/accounts&gt;
 * &lt;/provisioning&gt;
 * </pre>
 * Every part is optional here; ProvisioningConfig reports what is missing.
 */
@Root(name = "provisioning", strict = false)
public class ProvisioningXml {

    @Element(name = "prov_version", required = false)
    private String provVersion;

    @Element(name = "customer_sid", required = false)
    private String customerSid;

    @Element(name = "diagnostics", required = false)
    private DiagnosticsXml diagnostics;

    @ElementList(name = "accounts", entry = "account", required = false)
    private List<AccountXml> accountList;

    public String getProvVersion() {
        return provVersion;
    }

    public String getCustomerSid() {
        return customerSid;
    }

    public DiagnosticsXml getDiagnostics() {
        return diagnostics;
    }

    public List<AccountXml> getAccountList() {
        return accountList;
    }
}
