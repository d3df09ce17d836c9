/*
 * ensureStarted binds one loopback listener per JVM and hands each accepted socket to serve on a
 * daemon pool thread. serve reads a request head and, for CONNECT, ends TLS itself before reading
 * the inner head. handle then logs the request, applies any mode set by setMode, and otherwise
 * builds the answer through route and rest. Unlike a real proxy or HTTP/1.1 server, it never
 * forwards anything, reads no request body, and answers one request per connection before closing
 * it.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Local replacement of the app's servers, reached as an HTTP proxy on 127.0.0.1:${stub.port}:
 * absolute-form GETs for http, CONNECT plus server-side TLS for https. Every answer is computed
 * from catalog.json and the mp3 files next to this class. Dispatch is by path, never by host.
 *
 * Test classes live in one class loader per Robolectric sandbox, so everything tests read or set
 * (log, received parameters, modes, country, download counts) is kept in java.util objects or
 * strings stored in System.getProperties().
 */
public final class StubServer {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final List<String> MODES = Arrays.asList("404", "500", "malformed", "empty", "close", "stall");
    private static final List<String> SECRET_PARAMS = Arrays.asList("mobileid", "token", "appid");
    private static JsonObject catalog;

    /**
     * Made at the first CONNECT: by then Robolectric has installed its security provider, and a
     * context made before that fails under it.
     */
    private SSLContext ssl;

    private synchronized SSLContext ssl() {
        if (ssl == null) ssl = loadSsl();
        return ssl;
    }

    // ---------------------------------------------------------------- public API (JVM-wide state)

    /** Starts the server once per JVM on port system property stub.port (default 18765). */
    public static synchronized void ensureStarted() {
        Properties props = System.getProperties();
        synchronized (props) {
            if (props.get("stub.started") != null) return;
            int port = port();
            ServerSocket socket;
            try {
                socket = new ServerSocket(port, 100, InetAddress.getLoopbackAddress());
            } catch (IOException e) {
                throw new IllegalStateException("stub server cannot listen on 127.0.0.1:" + port, e);
            }
            StubServer server = new StubServer();
            ExecutorService pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server-conn");
                t.setDaemon(true);
                return t;
            });
            Thread acceptor = new Thread(() -> {
                while (true) {
                    try {
                        Socket s = socket.accept();
                        pool.execute(() -> server.serve(s));
                    } catch (IOException e) {
                        System.err.println("[stub] accept failed: " + e);
                    }
                }
            }, "stub-server-accept");
            acceptor.setDaemon(true);
            acceptor.start();
            props.put("stub.started", "true");
            System.err.println("[stub] listening on 127.0.0.1:" + port);
        }
    }

    public static int port() {
        return Integer.parseInt(System.getProperty("stub.port", "18765"));
    }

    /** Every request so far, e.g. "GET http://api-primary.example/minringtone/rest/search?q=a&..." or "CONNECT config.example:443". */
    public static List<String> log() {
        List<String> log = shared("stub.log", () -> Collections.synchronizedList(new ArrayList<String>()));
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    /**
     * Decoded parameters of each call to a REST endpoint (e.g. "requirering", "feedback",
     * "clickAdvertis", "download", "search"), as "k=v|k=v" in request order, leaving out
     * mobileid, token and appid. For download the path's id comes first as "id=..".
     */
    public static List<String> received(String endpoint) {
        List<String> out = new ArrayList<>();
        for (Map<String, String> params : receivedParams(endpoint)) {
            out.add(params.entrySet().stream().filter(e -> !SECRET_PARAMS.contains(e.getKey()))
                    .map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("|")));
        }
        return out;
    }

    /** Like received, but every parameter, as maps. */
    public static List<Map<String, String>> receivedParams(String endpoint) {
        List<Map<String, String>> list = receivedStore().get(endpoint);
        if (list == null) return new ArrayList<>();
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    /**
     * Makes requests to a path answer "404", "500", "malformed" (the real body cut in half),
     * "empty" (200, no body), "close" (connection closed without an answer) or "stall" (no answer
     * for 20 s, then closed); null resets it.
     * The key is matched as host+path ("config.example/app_data.json"), then as path
     * ("/app_data.json", "/minringtone/rest/search"), then for REST paths as "/rest/" + endpoint
     * ("/rest/search", any server).
     */
    public static void setMode(String pathKey, String mode) {
        if (mode != null && !MODES.contains(mode)) throw new IllegalArgumentException("mode " + mode + " not in " + MODES);
        if (mode == null) System.clearProperty("stub.mode." + pathKey);
        else System.setProperty("stub.mode." + pathKey, mode);
    }

    /** The country service's answer; null restores the catalog's. */
    public static void setCountry(String country) {
        if (country == null) System.clearProperty("stub.country");
        else System.setProperty("stub.country", country);
    }

    /** Catalog download count of a ringtone id plus the download/<id> calls received. */
    public static int downloadCount(String id) {
        JsonObject r = ringtone(id);
        return (r == null ? 0 : r.get("downloads").getAsInt()) + downloads().getOrDefault(id, 0);
    }

    /** Clears log, received parameters, download calls, modes and country. */
    public static void reset() {
        Properties props = System.getProperties();
        synchronized (props) {
            for (String key : props.stringPropertyNames()) {
                if (key.startsWith("stub.mode.")) props.remove(key);
            }
            props.remove("stub.country");
            shared("stub.log", () -> Collections.synchronizedList(new ArrayList<String>())).clear();
            receivedStore().clear();
            downloads().clear();
        }
    }

    public static void main(String[] args) throws InterruptedException {
        if (System.getProperty("stub.keystore") == null) System.setProperty("stub.keystore", "target/stub.p12");
        if (System.getProperty("stub.storepass") == null) System.setProperty("stub.storepass", "stubpass");
        ensureStarted();
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- shared storage

    @SuppressWarnings("unchecked")
    private static <T> T shared(String key, Supplier<T> make) {
        Properties props = System.getProperties();
        synchronized (props) {
            Object value = props.get(key);
            if (value == null) {
                value = make.get();
                props.put(key, value);
            }
            return (T) value;
        }
    }

    private static Map<String, List<Map<String, String>>> receivedStore() {
        return shared("stub.received", () -> Collections.synchronizedMap(new LinkedHashMap<String, List<Map<String, String>>>()));
    }

    private static Map<String, Integer> downloads() {
        return shared("stub.downloads", () -> Collections.synchronizedMap(new LinkedHashMap<String, Integer>()));
    }

    private static synchronized JsonObject catalog() {
        if (catalog == null) {
            try (InputStream in = StubServer.class.getResourceAsStream("catalog.json")) {
                catalog = GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
            } catch (IOException | NullPointerException e) {
                throw new IllegalStateException("stubserver/catalog.json not on the class path", e);
            }
        }
        return catalog;
    }

    private static SSLContext loadSsl() {
        String path = System.getProperty("stub.keystore");
        if (path == null) return null;
        char[] pass = System.getProperty("stub.storepass", "").toCharArray();
        try (InputStream in = new FileInputStream(path)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, pass);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (Exception e) {
            System.err.println("[stub] no TLS, key store " + path + ": " + e);
            return null;
        }
    }

    // ---------------------------------------------------------------- connections

    private record Answer(int code, String type, byte[] body) {
        static Answer json(Object value) {
            return new Answer(200, "application/json; charset=utf-8", GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
        }

        static Answer text(int code, String text) {
            return new Answer(code, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(30000);
            List<String> head = readHead(s.getInputStream());
            if (head.isEmpty()) return;
            String[] line = head.get(0).split(" ");
            if (line.length < 2) return;
            // A real proxy would relay this tunnel unchanged to host:port. Here TLS ends in this
            // process with the certificate loaded from stub.keystore, so a client only gets
            // through if it accepts that certificate. The host and port only go to createSocket.
            if ("CONNECT".equalsIgnoreCase(line[0])) {
                logRequest("CONNECT " + line[1]);
                int colon = line[1].lastIndexOf(':');
                String host = colon < 0 ? line[1] : line[1].substring(0, colon);
                int port = colon < 0 ? 443 : Integer.parseInt(line[1].substring(colon + 1));
                OutputStream out = s.getOutputStream();
                SSLContext ssl = ssl();
                // A real proxy answers 502 when it cannot reach the upstream host. Here it means
                // no key store was loaded: every https request fails this way while plain http
                // still works.
                if (ssl == null) {
                    out.write("HTTP/1.1 502 No TLS key store\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    return;
                }
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                try (SSLSocket tls = (SSLSocket) ssl.getSocketFactory().createSocket(s, host, port, true)) {
                    tls.setUseClientMode(false);
                    tls.startHandshake();
                    // Only the first request on the tunnel is answered and the socket then closes,
                    // where HTTP/1.1 would keep the connection open for more requests.
                    List<String> inner = readHead(tls.getInputStream());
                    if (!inner.isEmpty()) handle(inner, "https", host, tls.getOutputStream());
                }
            } else {
                handle(head, "http", null, s.getOutputStream());
            }
        } catch (Throwable e) {
            System.err.println("[stub] connection failed: " + e);
        }
    }

    private static List<String> readHead(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int c, matched = 0;
        // Reading stops at the blank line ending the head, or at 65536 bytes. Any request body is
        // left unread, so POST parameters never reach parseQuery, which only sees the query
        // string.
        while (matched < 4 && buf.size() < 65536 && (c = in.read()) != -1) {
            buf.write(c);
            matched = (c == (matched % 2 == 0 ? '\r' : '\n')) ? matched + 1 : (c == '\r' ? 1 : 0);
        }
        String text = buf.toString(StandardCharsets.UTF_8).trim();
        return text.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(text.split("\r\n")));
    }

    private static void logRequest(String entry) {
        shared("stub.log", () -> Collections.synchronizedList(new ArrayList<String>())).add(entry);
    }

    private void handle(List<String> head, String scheme, String host, OutputStream out) throws IOException {
        String[] line = head.get(0).split(" ");
        String method = line[0], target = line[1];
        if (target.startsWith("http://") || target.startsWith("https://")) {
            String rest = target.substring(target.indexOf("://") + 3);
            int slash = rest.indexOf('/');
            host = slash < 0 ? rest : rest.substring(0, slash);
            target = slash < 0 ? "/" : rest.substring(slash);
        } else if (host == null) {
            host = head.stream().filter(h -> h.toLowerCase(Locale.ROOT).startsWith("host:"))
                    .map(h -> h.substring(5).trim()).findFirst().orElse("");
        }
        String bareHost = host.replaceFirst(":\\d+$", "");
        String entry = method + " " + scheme + "://" + host + target;
        logRequest(entry);
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        Map<String, String> params = parseQuery(q < 0 ? "" : target.substring(q + 1));

        String mode = mode(bareHost, path);
        Answer answer;
        if ("close".equals(mode) || "stall".equals(mode)) {
            if ("stall".equals(mode)) {
                try {
                    Thread.sleep(20000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            System.err.println("[stub] " + entry + " -> closed");
            return;
        } else if ("404".equals(mode) || "500".equals(mode)) {
            answer = Answer.text(Integer.parseInt(mode), "stub mode " + mode + "\n");
        } else if ("empty".equals(mode)) {
            answer = new Answer(200, "application/json; charset=utf-8", new byte[0]);
        } else {
            answer = route(path, params);
            if ("malformed".equals(mode)) {
                answer = new Answer(200, answer.type(), Arrays.copyOf(answer.body(), answer.body().length / 2));
            }
        }
        System.err.println("[stub] " + entry + " -> " + answer.code() + " (" + answer.body().length + " bytes)");
        // Reason phrases are only OK, Not Found or Error, so a 500 answer goes out as "500 Error"
        // rather than the standard "Internal Server Error".
        String status = answer.code() == 200 ? "OK" : answer.code() == 404 ? "Not Found" : "Error";
        String headers = "HTTP/1.1 " + answer.code() + " " + status + "\r\nContent-Type: " + answer.type()
                + "\r\nContent-Length: " + answer.body().length + "\r\nConnection: close\r\n\r\n";
        out.write(headers.getBytes(StandardCharsets.ISO_8859_1));
        if (!"HEAD".equalsIgnoreCase(method)) out.write(answer.body());
        out.flush();
    }

    private static String mode(String host, String path) {
        String mode = System.getProperty("stub.mode." + host + path);
        if (mode == null) mode = System.getProperty("stub.mode." + path);
        int rest = path.indexOf("/rest/");
        if (mode == null && rest >= 0) {
            String endpoint = path.substring(rest + 6);
            mode = System.getProperty("stub.mode./rest/" + (endpoint.contains("/") ? endpoint.substring(0, endpoint.indexOf('/')) : endpoint));
        }
        return mode;
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return params;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    // ---------------------------------------------------------------- answers from the catalog

    private Answer route(String path, Map<String, String> params) throws IOException {
        JsonObject cat = catalog();
        int rest = path.indexOf("/rest/");
        if (rest >= 0) return rest(path.substring(rest + 6), params);
        if (path.endsWith("/check.txt")) return Answer.text(200, "ok");
        if (path.equals("/app_data.json") || path.equals("/configs/app_data.json")) return Answer.json(configDoc());
        if (path.equals("/default/default_data.json")) return Answer.json(defaultDoc());
        if (path.equals("/country")) return Answer.text(200, System.getProperty("stub.country", cat.get("country").getAsString()) + "\n");
        if (path.endsWith("/get-storage.php")) {
            JsonObject storage = new JsonObject();
            storage.addProperty("lang", params.getOrDefault("lang", "en_OT"));
            cat.getAsJsonObject("originStorage").entrySet().forEach(e -> storage.add(e.getKey(), e.getValue()));
            return Answer.json(storage);
        }
        if (path.equals("/v1/config")) {
            String suffix = "_" + cat.get("package").getAsString().replace('.', '_');
            JsonObject values = new JsonObject();
            values.addProperty("configs" + suffix, GSON.toJson(configDoc()));
            values.addProperty("default_data" + suffix, GSON.toJson(defaultDoc()));
            return Answer.json(values);
        }
        String url = null;
        for (String segment : new String[]{"/ringstorage/", "/ringtonestorage/"}) {
            int i = path.indexOf(segment);
            if (url == null && i >= 0) url = path.substring(i + segment.length());
        }
        if (url == null && path.endsWith(".mp3")) url = path.substring(1);
        if (url != null) {
            String file = null;
            for (JsonElement r : cat.getAsJsonArray("ringtones")) {
                if (url.equals(r.getAsJsonObject().get("url").getAsString())) file = url.substring(url.lastIndexOf('/') + 1);
            }
            if (file == null && url.endsWith(".mp3")) file = "generic.mp3";
            if (file != null) {
                try (InputStream in = StubServer.class.getResourceAsStream("mp3/" + file)) {
                    if (in != null) return new Answer(200, "audio/mpeg", in.readAllBytes());
                }
            }
        }
        return Answer.text(404, "no such path: " + path + "\n");
    }

    private Answer rest(String call, Map<String, String> params) {
        JsonObject cat = catalog();
        String endpoint = call.contains("/") ? call.substring(0, call.indexOf('/')) : call;
        Map<String, String> got = new LinkedHashMap<>();
        if (call.contains("/")) got.put("id", decode(call.substring(call.indexOf('/') + 1)));
        got.putAll(params);
        List<Map<String, String>> list = receivedStore().computeIfAbsent(endpoint, k -> Collections.synchronizedList(new ArrayList<>()));
        list.add(Collections.unmodifiableMap(got));

        List<JsonObject> rings = new ArrayList<>();
        cat.getAsJsonArray("ringtones").forEach(e -> rings.add(e.getAsJsonObject()));
        int offset = intParam(params, "offset", 0), limit = intParam(params, "limit", 20);
        JsonArray data = new JsonArray();
        switch (endpoint) {
            case "search":
            case "suggestion": {
                String query = params.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
                List<JsonObject> hits = rings.stream()
                        .filter(r -> r.get("name").getAsString().toLowerCase(Locale.ROOT).contains(query))
                        .collect(Collectors.toList());
                hits.stream().skip(Math.max(0, offset)).limit(Math.max(0, limit)).forEach(r -> data.add(ringtoneJson(r)));
                break;
            }
            case "ringtopnew":
            case "ringtopdown": {
                Comparator<JsonObject> order = endpoint.equals("ringtopnew")
                        ? Comparator.comparing((JsonObject r) -> r.get("date").getAsString()).reversed()
                        : Comparator.comparingInt((JsonObject r) -> downloadCount(r.get("id").getAsString())).reversed();
                rings.stream().sorted(order).limit(limit).forEach(r -> data.add(ringtoneJson(r)));
                break;
            }
            case "statistic": {
                List<String> keywords = new ArrayList<>();
                cat.getAsJsonArray("keywords").forEach(k -> keywords.add(k.getAsString()));
                JsonObject keyword = new JsonObject();
                keyword.addProperty("keyword", String.join(", ", keywords));
                data.add(keyword);
                break;
            }
            case "download": {
                String id = got.get("id");
                if (id == null) return Answer.text(404, "download needs an id\n");
                downloads().merge(id, 1, Integer::sum);
                JsonObject answer = new JsonObject();
                answer.add("data", data);
                answer.addProperty("status", "ok");
                answer.addProperty("downloads", downloadCount(id));
                return Answer.json(answer);
            }
            case "notifies": {
                List<String> sent = Arrays.asList(params.getOrDefault("sentid", "").split(","));
                for (JsonElement n : cat.getAsJsonArray("notifications")) {
                    if (!sent.contains(n.getAsJsonObject().get("id").getAsString())) data.add(n.deepCopy());
                }
                break;
            }
            case "apps":
                cat.getAsJsonArray("apps").forEach(a -> data.add(a.deepCopy()));
                break;
            case "clickAdvertis":
            case "requirering":
            case "feedback":
                break;
            default:
                return Answer.text(404, "no such endpoint: " + endpoint + "\n");
        }
        JsonObject answer = new JsonObject();
        answer.add("data", data);
        return Answer.json(answer);
    }

    private static int intParam(Map<String, String> params, String key, int fallback) {
        try {
            return Integer.parseInt(params.getOrDefault(key, "").trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static JsonObject ringtone(String id) {
        for (JsonElement r : catalog().getAsJsonArray("ringtones")) {
            if (r.getAsJsonObject().get("id").getAsString().equals(id)) return r.getAsJsonObject();
        }
        return null;
    }

    private static JsonObject ringtoneJson(JsonObject r) {
        JsonObject out = new JsonObject();
        out.add("id", r.get("id"));
        out.add("name", r.get("name"));
        out.add("url", r.get("url"));
        return out;
    }

    private static JsonObject configDoc() {
        JsonObject doc = new JsonObject();
        doc.add("commonInfo", catalog().getAsJsonObject("config").deepCopy());
        return doc;
    }

    private static JsonObject defaultDoc() {
        JsonArray info = new JsonArray();
        for (JsonElement e : catalog().getAsJsonArray("defaults")) {
            JsonObject d = e.getAsJsonObject(), settings = new JsonObject();
            settings.add("country", d.get("country"));
            settings.add("pageId", d.get("pageId"));
            JsonArray list = new JsonArray();
            for (JsonElement id : d.getAsJsonArray("ids")) {
                JsonObject r = ringtone(id.getAsString()), ring = new JsonObject();
                ring.add("id", r.get("id"));
                ring.add("name", r.get("name"));
                ring.add("path", r.get("url"));
                list.add(ring);
            }
            settings.add("ringtones", list);
            info.add(settings);
        }
        JsonObject doc = new JsonObject();
        doc.add("ServerInfo", info);
        return doc;
    }
}
