package valnorel;

import android.support.annotation.NonNull;

/**
 * Class for extracting username and server information from the original SIP username
 * In case the SIP username uses the username@hostname format the class parses it to username and hostname
 *
 */

public class SipAccountCredentials
{
	private String username;
	private final String password;
	/**
	 * Stays null when the username has no "@".
	 */
	private String hostname;
	private boolean usesHostname = false;

	/**
	 *
	 * @param username SIP username
	 * @param password SIP password
     */
	SipAccountCredentials(@NonNull String username, @NonNull String password)
	{
		this.username = username;
		this.password = password;
		this.usesHostname = username.contains("@");
		if(this.usesHostname)
		{
			// keep trailing empty parts so that a value ending in "@" still yields a hostname entry
			String[] entries = username.split("@", -1);
			// For "1001@host" the username becomes "1001" and the hostname "host".
			this.username = entries[0];
			// For "a@b@c" the hostname is "b" and the part after the second "@" is dropped. For
			// "a@" the hostname is an empty string.
			this.hostname = entries[1];
		}
	}

	/**
	 * Get hostname
	 *
	 * @return hostname portion of the SIP username
     */
	public String getHostname()
	{
		return hostname;
	}

	/**
	 * Get username
	 * in case this is username@hostname, this is the part before the "@"
	 *
	 * @return username
     */
	public String getUsername()
	{
		return username;
	}

	/**
	 * Get password
	 *
	 * @return SIP password
     */
	public String getPassword()
	{
		return password;
	}

	/**
	 * Check if SIP username contains hostname
	 * @return true if SIP username is in the following format: username@hostname
	 */
	public boolean hasHostname()
	{
		return usesHostname;
	}
}
