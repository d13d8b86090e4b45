// Part of the stand-in for the native SIP/media engine (see NativeMediaApi).
package valnorel;

/**
 * ZRTP block ciphers (RFC 6189); AES1 is AES with 128-bit keys.
 */
public enum ZrtpCipher {
    E_ZRTP_CIPHER_AES1;
}
