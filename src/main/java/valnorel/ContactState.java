/*
 * Three contact states: offline, online and unknown.
 */
package valnorel;

public enum ContactState {
	CONTACT_STATE_OFFLINE,
	CONTACT_STATE_ONLINE,
	CONTACT_STATE_UNKNOWN;
}
