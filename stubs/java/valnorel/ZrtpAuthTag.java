// Part of the stand-in for the native SIP/media engine (see NativeMediaApi).
package valnorel;

/**
 * SRTP authentication tag types negotiated by ZRTP (RFC 6189): HMAC-SHA1 with 32 or 80 bits.
 */
public enum ZrtpAuthTag {
    E_ZRTP_AUTH_HS32,
    E_ZRTP_AUTH_HS80;
}
