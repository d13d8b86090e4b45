package valnorel;

/**
 * A host name with an optional port, parsed from "host" or "host:port". An IPv6 address may carry
 * a port only in brackets ("[::1]:5060"); a bare IPv6 address has none.
 */
public class DomainPort {

    private final String domain;
    private final String port;

    public DomainPort(String domainPort) {
        String text = domainPort != null ? domainPort.trim() : "";
        int colon = text.lastIndexOf(':');
        boolean bracketed = text.startsWith("[");
        boolean singleColon = colon != -1 && text.indexOf(':') == colon;
        if (colon != -1 && (singleColon || (bracketed && colon > 0 && text.charAt(colon - 1) == ']'))
                && isNumber(text.substring(colon + 1))) {
            domain = stripBrackets(text.substring(0, colon));
            port = text.substring(colon + 1);
        } else {
            domain = stripBrackets(text);
            port = null;
        }
    }

    public boolean hasPort() {
        return port != null;
    }

    public String getDomain() {
        return domain;
    }

    /**
     * The port digits, or null without a port.
     */
    public String getPort() {
        return port;
    }

    private static boolean isNumber(String text) {
        if (text.isEmpty() || text.length() > 5) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isDigit(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private static String stripBrackets(String host) {
        if (host.startsWith("[") && host.endsWith("]")) {
            return host.substring(1, host.length() - 1);
        }
        return host;
    }

    @Override
    public String toString() {
        return port != null ? domain + ":" + port : domain;
    }
}
