// Part of the stand-in for the native SIP/media engine (see NativeMediaApi).
package valnorel;

/**
 * How a TLS user builds secure (sips) URIs. E_SCUSR_NONE is a user's state before it is set.
 */
public enum SecureUriMode {
    E_SCUSR_NONE,
    E_SCUSR_COMMON;
}
