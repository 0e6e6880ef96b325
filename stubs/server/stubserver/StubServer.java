/*
 * Stands in for the app's back end: the HTTP/JSON server behind .../client/<name>.do (under BaseServer,
 * DawmBaseServer, AppBaseServer and AppServer) and the resource hosts that serve the pictures, voices and apk.
 * It runs on 127.0.0.1 at a free port, keeps its state in memory, and is reached through the JVM's proxy setting.
 */
package stubserver;

import com.melvetro.huangqiu.dawm.util.GzipUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class StubServer {

    /** One area of endpoints; it registers them with {@link #on}. */
    public interface Area {
        void register(StubServer server);
    }

    /** Answers one request; runs while the server holds its lock, so it may change {@link #state} freely. */
    public interface Endpoint {
        JSONObject answer(Call call) throws Exception;
    }

    /** An uploaded multipart part: its file name (null for a text part) and its bytes. */
    public record Part(String filename, byte[] data) {
    }

    /** One request: the JSON body (for a multipart upload: its "data" part) and the parts. */
    public static final class Call {
        public final JSONObject body;
        public final Map<String, Part> parts;

        Call(JSONObject body, Map<String, Part> parts) {
            this.body = body;
            this.parts = parts;
        }

        public String str(String key) {
            return body.optString(key);
        }

        /** A Base64 field, also when it was gzipped into an ISO-8859-1 string first (GzipUtil.compress). */
        public byte[] bytes(String key) {
            String value = body.optString(key);
            return Base64.getMimeDecoder().decode(value.startsWith("\u001f\u008b") ? GzipUtil.decompress(value) : value);
        }
    }

    public final State state = new State();
    private final Map<Class<?>, Area> areas = new HashMap<>();
    private final Map<String, Endpoint> endpoints = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, List<String>> pushes = new HashMap<>();
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private StubServer() throws IOException {
        for (Area area : new Area[]{new AccountArea(), new HelpArea(), new ProfileArea(), new ActivityArea(),
                new OrganizationArea(), new FriendArea()}) {
            area.register(this);
            areas.put(area.getClass(), area);
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
    }

    /** Starts a server at a free port and points the JVM's http proxy at it. */
    public static StubServer start() throws IOException {
        StubServer server = new StubServer();
        server.http.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
        if (String.valueOf(port()).equals(System.getProperty("http.proxyPort"))) {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    public void on(String name, Endpoint endpoint) {
        endpoints.put(name, endpoint);
    }

    /** Keeps a file under a new name (prefix + id + extension) and returns that name. */
    public synchronized String keep(String prefix, String extension, byte[] data) {
        String name = prefix + state.nextId() + extension;
        files.put(name, data);
        return name;
    }

    /** Keeps a file under the given name (files the server has from the start, such as default.png). */
    public synchronized void store(String name, byte[] data) {
        files.put(name, data);
    }

    /** A kept file, or null; "big_" + name gives the picture itself. */
    public synchronized byte[] file(String name) {
        byte[] data = files.get(name);
        return data == null && name.startsWith("big_") ? files.get(name.substring(4)) : data;
    }

    /** The push payloads (JSON strings) waiting for an account, oldest first; the caller may take them out. */
    public synchronized List<String> pushes(String account) {
        return pushes.computeIfAbsent(account, a -> Collections.synchronizedList(new ArrayList<>()));
    }

    /** Queues a push payload {"type": type, key, value, ...} for an account. */
    public void push(String account, String type, Object... keyValues) {
        pushes(account).add(put(json("type", type), keyValues).toString());
    }

    /** The code last sent to a phone by getValidateCode.do (what the SMS would carry), or null. */
    public synchronized String code(String phone) {
        State.Code code = state.codes.get(phone);
        return code == null ? null : code.code();
    }

    /** Runs something against the state under the server's lock (tests reading or seeding state). */
    public synchronized <T> T with(java.util.function.Function<State, T> action) {
        return action.apply(state);
    }

    /** The registered area of that class (its own data are public fields there). */
    public synchronized <A extends Area> A area(Class<A> type) {
        return type.cast(areas.get(type));
    }

    /** {"res": code, key, value, ...}; the code is sent as a string. */
    public static JSONObject res(Object code, Object... keyValues) {
        return put(json("res", String.valueOf(code)), keyValues);
    }

    /** A JSON object of key, value, key, value, ... (org.json's checked exception turned unchecked). */
    public static JSONObject json(Object... keyValues) {
        return put(new JSONObject(), keyValues);
    }

    public static JSONObject put(JSONObject object, Object... keyValues) {
        try {
            for (int i = 0; i < keyValues.length; i += 2) {
                object.put((String) keyValues[i], keyValues[i + 1]);
            }
            return object;
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String last = path.substring(path.lastIndexOf('/') + 1);
            byte[] raw = exchange.getRequestBody().readAllBytes();
            Endpoint endpoint = endpoints.get(last);
            byte[] out;
            String type;
            if (endpoint != null) {
                Call call = parse(exchange.getRequestHeaders().getFirst("Content-Type"), raw);
                synchronized (this) {
                    out = endpoint.answer(call).toString().getBytes(StandardCharsets.UTF_8);
                }
                type = "application/json; charset=UTF-8";
            } else {
                out = served(path, last);
                type = last.endsWith(".png") ? "image/png" : last.endsWith(".jpg") ? "image/jpeg"
                        : last.endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream";
            }
            if (out == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", type);
                exchange.sendResponseHeaders(200, out.length);
                exchange.getResponseBody().write(out);
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    /** Pictures and voices under .../picture/... and .../sound/..., the apk under .../download/....apk. */
    private byte[] served(String path, String last) {
        if (path.contains("/picture/") || path.contains("/sound/")) {
            return file(last);
        }
        if (path.contains("/download/") && last.endsWith(".apk")) {
            synchronized (this) {
                return state.release == null ? null : state.release.apk();
            }
        }
        return null;
    }

    private static Call parse(String contentType, byte[] raw) throws IOException {
        Map<String, Part> parts = new HashMap<>();
        String text;
        if (contentType != null && contentType.startsWith("multipart/")) {
            String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
            parts = multipart(raw, ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1));
            Part data = parts.get("data");
            text = data == null ? "" : new String(data.data(), StandardCharsets.UTF_8);
        } else {
            text = new String(raw, StandardCharsets.UTF_8);
        }
        text = text.trim();
        try {
            return new Call(text.startsWith("{") ? new JSONObject(text) : new JSONObject(), parts);
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }

    private static Map<String, Part> multipart(byte[] raw, byte[] boundary) {
        Map<String, Part> parts = new HashMap<>();
        int start = indexOf(raw, boundary, 0);
        while (start >= 0) {
            int headersStart = start + boundary.length + 2;
            int next = indexOf(raw, boundary, headersStart);
            int bodyStart = indexOf(raw, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (next < 0 || bodyStart < 0 || bodyStart > next) {
                break;
            }
            String headers = new String(raw, headersStart, bodyStart - headersStart, StandardCharsets.UTF_8);
            byte[] data = java.util.Arrays.copyOfRange(raw, bodyStart + 4, next - 2);
            parts.put(attribute(headers, "name"), new Part(attribute(headers, "filename"), data));
            start = next;
        }
        return parts;
    }

    private static String attribute(String headers, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

}
