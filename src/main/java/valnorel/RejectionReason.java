/*
 * Reasons for a rejection: reject, deactivated or unknown.
 */
package valnorel;

public enum RejectionReason {
	REJECTION_REJECT,
	REJECTION_DEACTIVATED,
	REJECTION_UNKNOWN;
}
