/*
 * Simple XML binding of a root element with optional status and version children, unknown ones
 * ignored; success means status is exactly "1".
 */
package valnorel;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "root", strict = false)
public class StatusResponse {
	
	@Element(name = "status", required = false)
	private String status;
	
	@Element(name = "version", required = false)
	private String version;

	public boolean isSuccess() {
		return status != null && status.equals("1");
	}
	
	public String getVersion() {
		return version;
	}
}
