// Part of the stand-in for the native SIP/media engine (see NativeMediaApi).
package valnorel;

/**
 * ZRTP short authentication string renderings (RFC 6189): base32 and the PGP word list.
 */
public enum ZrtpSasType {
    E_ZRTP_SAS_B32,
    E_ZRTP_SAS_B256;
}
