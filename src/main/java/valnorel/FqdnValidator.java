package valnorel;

import java.util.Random;
import java.util.regex.Pattern;

/**
 * Checks host names and addresses entered for servers and proxies, and picks random local ports.
 */
public final class FqdnValidator {

    private static final Pattern HOST_LABEL = Pattern.compile("[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?");
    private static final Pattern IPV6 = Pattern.compile("[0-9A-Fa-f:.]+");
    private static final int MIN_RANDOM_PORT = 10000;
    private static final int MAX_RANDOM_PORT = 60000;
    private static final Random random = new Random();

    private FqdnValidator() {
    }

    /**
     * A host name, IPv4 or IPv6 address, optionally followed by ":port" ("[v6]:port" for IPv6).
     * Example: "sip.example.com:5060" is valid, "sip..example" and "host:99999" are not.
     */
    public static boolean isValid(String value) {
        if (value == null || value.isEmpty()) {
            return false;
        }
        DomainPort domainPort = new DomainPort(value);
        if (domainPort.hasPort()) {
            int port = Integer.parseInt(domainPort.getPort());
            if (port < 1 || port > 65535) {
                return false;
            }
        }
        String host = domainPort.getDomain();
        if (host.contains(":")) {
            return IPV6.matcher(host).matches();
        }
        if (host.isEmpty() || host.length() > 253 || host.startsWith(".") || host.endsWith(".")) {
            return false;
        }
        for (String label : host.split("\\.")) {
            if (!HOST_LABEL.matcher(label).matches()) {
                return false;
            }
        }
        return true;
    }

    /**
     * A port in [10000, 60000) for the engine's random-port settings.
     */
    public static Integer nextRandomPort() {
        synchronized (random) {
            return MIN_RANDOM_PORT + random.nextInt(MAX_RANDOM_PORT - MIN_RANDOM_PORT);
        }
    }
}
