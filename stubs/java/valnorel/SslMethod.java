// Part of the stand-in for the native SIP/media engine (see NativeMediaApi).
package valnorel;

/**
 * The TLS protocol suite of the engine's secure transport. The preference stores the name.
 */
public enum SslMethod {
    E_SECURE_SSLv23,
    E_SECURE_TLSv1;
}
