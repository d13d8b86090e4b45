// Part of the stand-in for the native SIP/media engine (see NativeMediaApi).
package valnorel;

/**
 * The SRTP key exchange of a user. E_SRTP_NONE (plain RTP) is a user's state before it is set.
 */
public enum SrtpKeyExchange {
    E_SRTP_NONE,
    E_SRTP_SDES;
}
