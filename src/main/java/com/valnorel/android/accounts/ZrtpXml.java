package com.valnorel.android.accounts;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The ZRTP part of a provisioned account: {@code <zrtp><enabled/></zrtp>}. A missing value is
 * reported by ProvisioningConfig as unavailable.
 */
@Root(name = "zrtp", strict = false)
public class ZrtpXml {

    @Element(name = "enabled", required = false)
    private String enabled;

    public String getEnabled() {
        return enabled;
    }
}
