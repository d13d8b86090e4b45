package valnorel;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Helpers for URL strings.
 */
public final class UrlUtils {

    private UrlUtils() {
    }

    /**
     * The host part of url, for example "provider.example" for "https://provider.example:8443/x".
     * This is the name a certificate decision is kept under, and TimeoutSslFactory matches it
     * against the host of each connection, so an IPv6 address comes without its brackets. A URL
     * that does not parse, or has no host, throws.
     */
    public static String getDomainName(String url) throws URISyntaxException {
        if (url == null) {
            throw new URISyntaxException("", "No URL");
        }
        String host = new URI(url.trim()).getHost();
        if (host == null || host.isEmpty()) {
            throw new URISyntaxException(url, "No host");
        }
        if (host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length() - 1);
        }
        return host;
    }
}
