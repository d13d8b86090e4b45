package com.valnorel.android.accounts;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The diagnostics part of a provisioning document: {@code <diagnostics><enable_debug_log/></diagnostics>}.
 * The value is kept as text; ProvisioningConfig accepts only "true" or "false".
 */
@Root(name = "diagnostics", strict = false)
public class DiagnosticsXml {

    @Element(name = "enable_debug_log", required = false)
    private String enableDebugLog;

    public String getEnableDebugLog() {
        return enableDebugLog;
    }
}
