/*
 * Stand-in for the PelroVo agent's collector server, which cannot be had. One process on 127.0.0.1 (JDK HttpServer)
 * that does the collector's work from what the agent sends: it reads each POST (chunked, gzip when Content-Encoding:
 * gzip), prints and keeps it, answers the settings from an editable settings file, the time sync with its own receive
 * and send times, the switch status from the settings, and the geo look-up from the caller's address.
 *
 * Run: java stubs/collector/src/main/java/collector/Collector.java [port] [settings.json]
 */
package collector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

public class Collector {
    /** The settings answered when no settings file is given. */
    public static final String DEFAULT_SETTINGS = "{\"appId\":1,\"http\":true,\"socket\":true,\"dns\":true,"
            + "\"httpReqHDR\":true,\"httpResHDR\":true,\"errorHttpRes\":true,\"web\":true,\"crash\":true,"
            + "\"lifeCycle\":true,\"action\":true,\"anr\":true,\"visitTO\":1800000,\"sendINVL\":60000,\"switch\":true}";

    private static final String[][] LONG_KEYS = {{"http", "httpCollected"}, {"socket", "socketCollected"},
            {"httpParam", "httpParameterCollected"}, {"httpReqHDR", "httpRequestHeaderCollected"},
            {"httpResHDR", "httpResponseHeaderCollected"}, {"errorHttpRes", "errorHttpResponseCollected"},
            {"web", "webViewCollected"}, {"crash", "crashCollected"}, {"lifeCycle", "lifeCycleCollected"},
            {"action", "actionCollected"}, {"anr", "anrCollected"}, {"dns", "dnsCollected"},
            {"visitTO", "visitTimeout"}, {"sendINVL", "dataSendInterval"}, {"slowPageTHR", "slowPageThreshold"}};

    /** One request the collector received. */
    public static class Received {
        public final String method;
        public final String path;
        public final String query;
        public final String appKey;
        public final String body;

        Received(String method, String path, String query, String appKey, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.appKey = appKey;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final File settingsFile;
    private final List<Received> received = new ArrayList<>();
    private volatile String settings;

    public Collector(int port, File settingsFile) throws IOException {
        this.settingsFile = settingsFile;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static Collector start(int port, File settingsFile) throws IOException {
        Collector collector = new Collector(port, settingsFile);
        collector.server.start();
        return collector;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Overrides the settings file. */
    public void setSettings(String json) {
        settings = json;
    }

    public List<Received> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** Waits for the next request to the path (after the first {@code skip} ones) and returns it, or null. */
    public Received await(String path, int skip, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (received) {
            while (true) {
                int n = 0;
                for (Received r : received) {
                    if (r.path.equals(path) && n++ == skip) {
                        return r;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                received.wait(left);
            }
        }
    }

    private String settings() throws IOException {
        if (settings != null) {
            return settings;
        }
        return settingsFile != null && settingsFile.exists()
                ? new String(Files.readAllBytes(settingsFile.toPath()), StandardCharsets.UTF_8) : DEFAULT_SETTINGS;
    }

    private void handle(HttpExchange exchange) throws IOException {
        long receiveTime = System.currentTimeMillis();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body = readBody(exchange);
        Received r = new Received(exchange.getRequestMethod(), path, query,
                exchange.getRequestHeaders().getFirst("appkey"), body);
        System.out.println(r.method + " " + path + (query == null ? "" : "?" + query) + " appkey=" + r.appKey
                + (body.isEmpty() ? "" : "\n" + body));
        String answer;
        if (path.endsWith("/agent/settings")) {
            answer = settings();
        } else if (path.endsWith("/visit/start")) {
            answer = longKeys(settings());
        } else if (path.endsWith("/switch/status")) {
            answer = "{\"switch\":" + !settings().replace(" ", "").contains("\"switch\":false") + "}";
        } else if ("type=mts".equals(query)) {
            answer = "type=mts&t1=" + receiveTime + "&t2=" + System.currentTimeMillis();
        } else if (path.endsWith("/services/ip")) {
            answer = geo(exchange.getRemoteAddress().getAddress());
        } else {
            answer = "{}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
        synchronized (received) {
            received.add(r);
            received.notifyAll();
        }
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    /** The settings with the long key names that /visit/start answers with. */
    private static String longKeys(String json) {
        for (String[] k : LONG_KEYS) {
            json = json.replace("\"" + k[0] + "\"", "\"" + k[1] + "\"");
        }
        return json;
    }

    /** What can be told of the caller's address: the collector holds no geo database. */
    private static String geo(InetAddress address) {
        String where = address.isLoopbackAddress() ? "loopback" : address.isSiteLocalAddress() ? "private network"
                : "unknown";
        return "{\"code\":0,\"data\":{\"country_id\":\"" + where + "\",\"region_id\":\"" + where + "\",\"city_id\":\""
                + where + "\",\"country\":\"" + where + "\",\"region\":\"" + where + "\",\"city\":\"" + where
                + "\",\"ip\":\"" + address.getHostAddress() + "\"}}";
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        Collector collector = start(port, args.length > 1 ? new File(args[1]) : null);
        System.out.println("collector stand-in on http://127.0.0.1:" + collector.getPort());
    }
}
