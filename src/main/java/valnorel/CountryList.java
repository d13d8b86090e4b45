package valnorel;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * This class will be filled by SimpleXML library with
 * values from a "countries" XML element.
 */

@Root(name = "countries", strict = false)
public class CountryList {
    /**
     * Country elements sit directly under "countries", with no wrapping list element.
     */
    @ElementList(inline = true)
    private List<Country> countries;

    public List<Country> getCountries() {
        return countries;
    }
}
