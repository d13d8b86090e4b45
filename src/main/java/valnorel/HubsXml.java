/*
 * Maps a Simple XML root element named hubs; strict=false makes parsing skip unknown elements and
 * attributes.
 */
package valnorel;

import org.simpleframework.xml.Root;

@Root(name = "hubs", strict = false)
public class HubsXml {
}
