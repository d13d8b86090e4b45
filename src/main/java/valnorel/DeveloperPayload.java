/*
 * Simple XML mapping of a developer_payload root element; its required payload child is exposed by
 * getPayload, and other elements are ignored.
 */
package valnorel;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "developer_payload", strict = false)
public class DeveloperPayload {
  @Element(name = "payload", required = true)
  private String payload;

  public String getPayload() {
    return payload;
  }
}
