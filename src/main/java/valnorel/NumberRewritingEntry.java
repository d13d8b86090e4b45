/*
 * Plain bean for one number rewriting entry: prefix, country, user name, priority, and hidden and
 * verified flags, each with a getter and a setter.
 */
package valnorel;

public class NumberRewritingEntry {
	/**
	 * The id has no accessor here; being protected, it is reachable only from this package and
	 * from subclasses.
	 */
	protected int id;
	protected boolean hidden;
	protected String numberRewritingPrefix;
	protected String numberRewritingCountry;
	protected String userName;
	/**
	 * Priority is stored as given; nothing in this class orders entries by it.
	 */
	protected int priority;
	protected boolean verified;
	
	public int getPriority() {
		return priority;
	}
	
	public void setPriority(int priority) {
		this.priority = priority;
	}
	
	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}
	
	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
	
	public boolean isVerified() {
		return verified;
	}

	public void setVerified(boolean verified) {
		this.verified = verified;
	}

	public String getNumberRewritingCountry() {
		return numberRewritingCountry;
	}

	public void setNumberRewritingCountry(String numberRewritingCountry) {
		this.numberRewritingCountry = numberRewritingCountry;
	}
	
	public String getNumberRewritingPrefix() {
		return numberRewritingPrefix;
	}

	public void setNumberRewritingPrefix(String numberRewitingPrefix) {
		this.numberRewritingPrefix = numberRewitingPrefix;
	}
}
