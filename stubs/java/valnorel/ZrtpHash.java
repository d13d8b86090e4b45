// Part of the stand-in for the native SIP/media engine (see NativeMediaApi).
package valnorel;

/**
 * ZRTP hash algorithms (RFC 6189): SHA-256 and SHA-384.
 */
public enum ZrtpHash {
    E_ZRTP_HASH_S256,
    E_ZRTP_HASH_S384;
}
