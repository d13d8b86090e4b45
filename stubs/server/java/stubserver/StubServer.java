/*
 * Stand-in for the outside web servers the app names under .example: the provider directory
 * (www.softphone-downloads.example, www.softphone-vendor.example, provider.example: country and
 * provider lists, flags, logos, QR ids), provisioning with balance and rates (provisioning.example),
 * the privacy-policy version (www.softphone.example), the debug-log upload (dump.example), crash
 * reports (crash-reports.example) and billing verification (billing.example, oem.vendor.example,
 * see BillingServer). One HTTPS server on 127.0.0.1:443; the test JVM's hosts file
 * (stubs/server/hosts, -Djdk.net.hosts.file) sends those names here and its trust store holds this
 * server's certificate (made by build/android.sh), so the app's URLs stay as written.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Answers from the data files under stubs/server/data/&lt;host&gt;/ (-Dstubserver.data):
 * <ul>
 * <li>provisioning.example: {@code /provisioning.php?u&p&v} answers accounts/&lt;u&gt;.xml,
 * {@code /balance.php?u&p} balance/&lt;u&gt;.xml and {@code /rate.php?u&p&d} the rates.properties
 * line of the longest prefix of d, each only when u and p match users.properties; otherwise
 * {@code <error>…</error>}. {@code /qr-provisioning.php?id=ID} (or the id appended to the path)
 * answers qr/&lt;ID&gt;.xml.</li>
 * <li>dump.example and crash-reports.example: every POST is stored under
 * storeDir/&lt;host&gt;/&lt;n&gt;/, one file per form field (else the body as "body"); answers OK.</li>
 * <li>billing.example and oem.vendor.example: BillingServer.</li>
 * <li>any other host: the file at the request's path (GET or POST); a file also answers for the
 * paths below it (the provider lists ignore the version segment that follows them).</li>
 * </ul>
 */
public final class StubServer {
    private static final String PASSWORD = "stubserver";
    private static final int PORT = 443;

    private static HttpsServer server;
    private static ExecutorService executor;
    private static File dataDir;
    private static File storeDir;
    private static BillingServer billing;
    private static int stored;

    private StubServer() {
    }

    /**
     * Starts the server on 127.0.0.1:443; POSTed uploads go below storeDir. Fails if it runs
     * already or another process holds the port.
     */
    public static synchronized void start(File storeDir) throws IOException {
        if (server != null) {
            throw new IllegalStateException("The stub server is already running");
        }
        dataDir = new File(System.getProperty("stubserver.data", "stubs/server/data")).getCanonicalFile();
        StubServer.storeDir = storeDir;
        billing = new BillingServer();
        stored = 0;
        SSLContext context = sslContext();
        HttpsServer created;
        try {
            created = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        } catch (BindException e) {
            throw new IllegalStateException("127.0.0.1:" + PORT + " is taken (another stub server running?)", e);
        }
        created.setHttpsConfigurator(new HttpsConfigurator(context));
        created.createContext("/", StubServer::handle);
        executor = Executors.newCachedThreadPool();
        created.setExecutor(executor);
        created.start();
        server = created;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    private static SSLContext sslContext() throws IOException {
        String keystore = System.getProperty("stubserver.keystore");
        if (keystore == null) {
            throw new IllegalStateException("-Dstubserver.keystore is not set");
        }
        try (InputStream in = new FileInputStream(keystore)) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, PASSWORD.toCharArray());
            // The first provider's TLS, as the app's own connections use it (Robolectric puts
            // Conscrypt first; the JDK's TLS fails beside it).
            KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            managers.init(keys, PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(managers.getKeyManagers(), null, null);
            return context;
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException("Cannot load the server key store " + keystore, e);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            String path = exchange.getRequestURI().getPath();
            byte[] body = readAll(exchange.getRequestBody());
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            boolean form = type != null && type.startsWith("application/x-www-form-urlencoded");
            if (form) {
                params.putAll(parse(new String(body, StandardCharsets.UTF_8)));
            }
            switch (host) {
                case "provisioning.example":
                    provisioning(exchange, path, params);
                    break;
                case "billing.example":
                case "oem.vendor.example":
                    String answer = billing.answer(host, path, params);
                    if (answer == null) {
                        send(exchange, 404, "Not found");
                    } else {
                        send(exchange, 200, answer);
                    }
                    break;
                case "dump.example":
                case "crash-reports.example":
                    store(host, body, form ? params : null);
                    send(exchange, 200, "OK");
                    break;
                default:
                    serveFile(exchange, new File(dataDir, host), path);
            }
        } catch (RuntimeException | IOException e) {
            send(exchange, 500, String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private static void provisioning(HttpExchange exchange, String path, Map<String, String> params)
            throws IOException {
        File dir = new File(dataDir, "provisioning.example");
        if (path.startsWith("/qr-provisioning.php")) {
            String id = params.containsKey("id") ? params.get("id") : path.substring("/qr-provisioning.php".length());
            File doc = dataFile(dir, "qr", id + ".xml");
            if (doc == null) {
                send(exchange, 200, "<error>Unknown QR code</error>");
            } else {
                sendFile(exchange, doc);
            }
            return;
        }
        if (!path.equals("/provisioning.php") && !path.equals("/balance.php") && !path.equals("/rate.php")) {
            send(exchange, 404, "Not found");
            return;
        }
        String user = params.get("u");
        Properties users = properties(new File(dir, "users.properties"));
        if (user == null || user.isEmpty() || !users.containsKey(user) || !users.getProperty(user).equals(params.get("p"))) {
            send(exchange, 200, "<error>Wrong username or password</error>");
        } else if (path.equals("/rate.php")) {
            String rate = longestPrefix(properties(new File(dir, "rates.properties")), params.get("d"));
            if (rate == null) {
                send(exchange, 200, "<error>No rate for this destination</error>");
            } else {
                String[] priceAndCurrency = rate.trim().split("\\s+");
                send(exchange, 200, "<rate><price>" + priceAndCurrency[0] + "</price><currency>"
                        + priceAndCurrency[1] + "</currency></rate>");
            }
        } else {
            File doc = dataFile(dir, path.equals("/balance.php") ? "balance" : "accounts", user + ".xml");
            if (doc == null) {
                send(exchange, 200, "<error>No data for " + user + "</error>");
            } else {
                sendFile(exchange, doc);
            }
        }
    }

    /**
     * The value of the longest key that starts the number, or null.
     */
    private static String longestPrefix(Properties table, String number) {
        String best = null;
        for (String prefix : table.stringPropertyNames()) {
            if (number != null && number.startsWith(prefix) && (best == null || prefix.length() > best.length())) {
                best = prefix;
            }
        }
        return best == null ? null : table.getProperty(best);
    }

    private static synchronized void store(String host, byte[] body, Map<String, String> fields) throws IOException {
        File dir = new File(new File(storeDir, host), String.valueOf(++stored));
        Files.createDirectories(dir.toPath());
        if (fields == null) {
            Files.write(new File(dir, "body").toPath(), body);
        } else {
            for (Map.Entry<String, String> field : fields.entrySet()) {
                if (field.getKey().matches("[A-Za-z0-9_.-]+")) {
                    Files.write(new File(dir, field.getKey()).toPath(), field.getValue().getBytes(StandardCharsets.UTF_8));
                }
            }
        }
    }

    /**
     * The file at path under root, or the nearest file above it; 404 when there is none.
     */
    private static void serveFile(HttpExchange exchange, File root, String path) throws IOException {
        File file = new File(root, path).getCanonicalFile();
        if (!file.getPath().startsWith(dataDir.getPath() + File.separator)) {
            send(exchange, 404, "Not found");
            return;
        }
        File rootDir = root.getCanonicalFile();
        while (!file.isFile() && !file.equals(rootDir) && file.getParentFile() != null) {
            file = file.getParentFile();
        }
        if (file.isFile()) {
            sendFile(exchange, file);
        } else {
            send(exchange, 404, "Not found");
        }
    }

    /**
     * dir/sub/name if it exists and name is a plain file name, else null.
     */
    private static File dataFile(File dir, String sub, String name) {
        if (!name.matches("[A-Za-z0-9@_-][A-Za-z0-9@._-]*")) {
            return null;
        }
        File file = new File(new File(dir, sub), name);
        return file.isFile() ? file : null;
    }

    private static Properties properties(File file) throws IOException {
        Properties properties = new Properties();
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            }
        }
        return properties;
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> params = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static void sendFile(HttpExchange exchange, File file) throws IOException {
        byte[] content = Files.readAllBytes(file.toPath());
        String type;
        if (content.length > 3 && content[0] == (byte) 0x89 && content[1] == 'P' && content[2] == 'N' && content[3] == 'G') {
            type = "image/png";
        } else {
            String text = new String(content, StandardCharsets.UTF_8).trim();
            type = text.startsWith("{") ? "application/json; charset=UTF-8"
                    : text.startsWith("<") ? "text/xml; charset=UTF-8" : "text/plain; charset=UTF-8";
        }
        send(exchange, 200, type, content);
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        String type = text.startsWith("<") ? "text/xml; charset=UTF-8" : "text/plain; charset=UTF-8";
        send(exchange, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] content) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, content.length == 0 ? -1 : content.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(content);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }
}
