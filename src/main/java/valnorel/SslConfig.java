/*
 * Fixes the SSL method as the static constant E_SECURE_SSLv23, in a class that cannot be
 * instantiated.
 */
package valnorel;

public final class SslConfig {

    public static final SslMethod sslMethod = SslMethod.E_SECURE_SSLv23;

    private SslConfig() {
        /* no instances */
    }

}
