// Part of the stand-in for the native SIP/media engine (see NativeMediaApi).
package valnorel;

/**
 * ZRTP key agreement types (RFC 6189): finite-field DH-2048/3072 and ECDH P-256/P-384.
 */
public enum ZrtpKeyAgreement {
    E_ZRTP_KEY_DH2K,
    E_ZRTP_KEY_DH3K,
    E_ZRTP_KEY_EC25,
    E_ZRTP_KEY_EC38;
}
