package valnorel;

import com.valnorel.android.voipproviders.ProviderXml;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * This class will be filled by SimpleXML library with
 * values from a "providers" XML element.
 */

@Root(name = "providers", strict = false)
public class ProviderList {
    /**
     * Provider elements sit directly under "providers", and each one is read as a ProviderXml.
     */
    @ElementList(inline = true)
    private List<com.valnorel.android.voipproviders.ProviderXml> providers;

    public List<ProviderXml> getProviders() {
        return providers;
    }
}
