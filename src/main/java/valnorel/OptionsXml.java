/*
 * Maps a Simple XML root element named options; strict=false makes parsing skip unknown elements
 * and attributes.
 */
package valnorel;

import org.simpleframework.xml.Root;

@Root(name = "options", strict = false)
public class OptionsXml {
}
