/*
 * Holds one country entry that Simple XML fills from a "country" element, skipping unknown
 * children; display_name may be absent while the flag, iso2 and provider count must be present.
 * Countries sort by display name, and the provider count is kept as text.
 */
package valnorel;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * This class will be filled by SimpleXML library with
 * values from a single "country" XML element.
 */

@Root(name = "country", strict = false)
public class Country implements Comparable {
    @Element(name = "display_name", required = false)
    private String displayName;

    @Element(name = "country_flag", required = true)
    private String countryFlag;

    @Element(name = "iso2", required = true)
    private String iso2;

    @Element(name = "providers_count", required = true)
    private String providersCount;

    /**
     * Casts the argument to Country, so comparing with any other type throws ClassCastException;
     * both countries need a non-null display name, since compareByDisplayName calls compareTo on
     * it.
     */
    public int compareTo(Object another) {
        return compareByDisplayName((Country) another);
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getIso2() {
        return iso2;
    }

    public void setIso2(String iso2) {
        this.iso2 = iso2;
    }

    public String getProvidersCount() {
        return providersCount;
    }

    public String getCountryFlag() {
        return countryFlag;
    }

    public int compareByDisplayName(Country anotherCountry) {
        return this.displayName.compareTo(anotherCountry.displayName);
    }
}
