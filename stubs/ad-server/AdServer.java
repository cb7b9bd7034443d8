package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A stand-in for the real ad server, which cannot be had here. It speaks the protocol the
 * library's AdController and FetchRunnable use (connect, fetch, track, record under /api/ads/)
 * and serves the ads in stubs/ad-server/ads.json and the files in stubs/ad-server/files/, with
 * every "{host}" in ads.json replaced by the request's host:port. Each answer is computed from
 * the request; see README.md next to this file.
 *
 * Run it alone from the repository root: {@code java stubs/ad-server/AdServer.java [port]}
 * (default port 18080), or in-process with {@link #start(int)}. It needs nothing but the JDK.
 * The data folder is "stubs/ad-server" relative to the working directory, unless the system
 * property "adserver.dir" names another.
 */
public final class AdServer {
    private static final String JSON_TYPE = "application/json; charset=utf-8";
    private static final String TEXT_TYPE = "text/plain; charset=utf-8";

    private final Path dir;
    private final HttpServer server;
    private final ExecutorService pool;

    private final List<String> requests = new ArrayList<String>();
    private final List<Map<String, Object>> events = new ArrayList<Map<String, Object>>();
    private final Map<String, List<Object>> posted = new HashMap<String, List<Object>>();
    private final Map<String, Integer> hits = new HashMap<String, Integer>();
    private final Map<String, String> sessionKeys = new HashMap<String, String>(); // sid -> device key
    private final Map<String, String> cookies = new HashMap<String, String>();     // sid -> cookie
    private final Map<String, String> appDigests = new HashMap<String, String>();  // device key -> newest "ac"
    private final Map<String, Integer> nextAd = new HashMap<String, Integer>();    // sid+type+placement -> next ad

    /** One computed answer, written out after the request has been logged. */
    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<String, String>();

        Reply(int status, String type, String body) {
            this(status, type, body.getBytes(StandardCharsets.UTF_8));
        }

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private AdServer(Path dir, int port) throws IOException {
        if (!Files.isRegularFile(dir.resolve("ads.json"))) {
            throw new FileNotFoundException(dir.resolve("ads.json").toAbsolutePath() + " (run from the repository root)");
        }
        this.dir = dir;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.pool = Executors.newCachedThreadPool();
        server.setExecutor(pool);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                AdServer.this.handle(exchange);
            }
        });
    }

    /** Starts a server on 127.0.0.1; port 0 picks a free port. */
    public static AdServer start(int port) throws IOException {
        AdServer adServer = new AdServer(Paths.get(System.getProperty("adserver.dir", "stubs/ad-server")), port);
        adServer.server.start();
        return adServer;
    }

    public static void main(String[] args) throws IOException {
        AdServer adServer = start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        System.out.println("Stand-in ad server on http://127.0.0.1:" + adServer.getPort()
                + "/api/ads/ serving " + adServer.dir.toAbsolutePath());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** The printed request lines ("METHOD /path?query STATUS"), in order. */
    public synchronized List<String> requests() {
        return new ArrayList<String>(requests);
    }

    /** Every event object posted to track, in order, with its keys as posted. */
    public synchronized List<Map<String, Object>> events() {
        return new ArrayList<Map<String, Object>>(events);
    }

    /** Every parsed body posted to "connect", "fetch" or "track". */
    public synchronized List<Object> posted(String func) {
        List<Object> bodies = posted.get(func);
        return bodies == null ? new ArrayList<Object>() : new ArrayList<Object>(bodies);
    }

    /** How often GET t/{name} was requested. */
    public synchronized int hits(String name) {
        Integer count = hits.get(name);
        return count == null ? 0 : count.intValue();
    }

    /** Drops all sessions, so the next fetch or track gets error -101. */
    public synchronized void forgetSessions() {
        sessionKeys.clear();
        cookies.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            URI uri = exchange.getRequestURI();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String host = exchange.getRequestHeaders().getFirst("Host");
            if (host == null || host.isEmpty()) {
                host = "127.0.0.1:" + getPort();
            }
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            Reply reply;
            synchronized (this) {
                try {
                    reply = answer(method, uri.getPath(), query(uri.getRawQuery()), body, host, cookie);
                } catch (Exception ex) {
                    reply = new Reply(500, TEXT_TYPE, ex.toString());
                }
                String line = method + " " + uri + " " + reply.status;
                requests.add(line);
                System.out.println(line);
            }
            exchange.getResponseHeaders().set("Content-Type", reply.type);
            for (Map.Entry<String, String> header : reply.headers.entrySet()) {
                exchange.getResponseHeaders().set(header.getKey(), header.getValue());
            }
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            if (reply.body.length > 0) {
                OutputStream out = exchange.getResponseBody();
                out.write(reply.body);
            }
        } finally {
            exchange.close();
        }
    }

    /** Routes a request; the paths work with and without the "/api/ads" prefix. */
    private Reply answer(String method, String path, Map<String, String> query, String body, String host,
            String cookie) throws IOException {
        if (path.startsWith("/api/ads/")) {
            path = path.substring("/api/ads".length());
        }
        int slash = path.indexOf('/', 1);
        String func = slash < 0 ? path.substring(1) : path.substring(1, slash);
        String arg = slash < 0 ? null : path.substring(slash + 1);

        if (arg == null && (func.equals("connect") || func.equals("fetch") || func.equals("track"))) {
            if (!method.equals("POST")) {
                return new Reply(405, TEXT_TYPE, "use POST");
            }
            Object data;
            try {
                data = Json.parse(body);
            } catch (IllegalArgumentException ex) {
                return error(400, -1, "the body is not JSON: " + ex.getMessage());
            }
            if (!posted.containsKey(func)) {
                posted.put(func, new ArrayList<Object>());
            }
            posted.get(func).add(data);
            if (!(data instanceof Map)) {
                return error(400, -1, "the body is not a JSON object");
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> request = (Map<String, Object>) data;
            String sid = query.get("_s");
            if (func.equals("connect")) {
                return connect(request, sid, host);
            }
            if (sid == null || !sessionKeys.containsKey(sid)) {
                return error(200, -101, "unknown session " + sid);
            }
            return func.equals("fetch") ? fetch(sid, request, host) : track(sid, request);
        }
        if (arg == null || arg.isEmpty() || arg.contains("/")
                || !(func.equals("record") || func.equals("files") || func.equals("click")
                        || func.equals("landing") || func.equals("t"))) {
            return new Reply(404, TEXT_TYPE, "not found: " + path);
        }
        if (!method.equals("GET")) {
            return new Reply(405, TEXT_TYPE, "use GET");
        }
        if (func.equals("record")) {
            Map<String, Object> result = new LinkedHashMap<String, Object>();
            result.put("status", "ok");
            result.put("record", arg);
            return new Reply(200, JSON_TYPE, Json.write(result));
        }
        if (func.equals("files")) {
            Path file = dir.resolve("files").resolve(arg);
            if (arg.startsWith(".") || !Files.isRegularFile(file)) {
                return new Reply(404, TEXT_TYPE, "no file " + arg);
            }
            return new Reply(200, contentType(arg), Files.readAllBytes(file));
        }
        String id = URLEncoder.encode(arg, StandardCharsets.UTF_8);
        if (func.equals("click")) {
            // "../" since the click url is .../click/{id}: the landing page is a sibling of "click".
            Reply reply = new Reply(302, TEXT_TYPE, new byte[0]);
            reply.headers.put("Location", "../landing/" + id);
            reply.headers.put("Set-Cookie", "clicked=" + id + "; Path=/");
            return reply;
        }
        if (func.equals("landing")) {
            boolean cookieBack = cookie != null && (";" + cookie.replace(" ", "") + ";").contains(";clicked=" + id + ";");
            String name = arg;
            for (Object ad : ads(host)) {
                if (ad instanceof Map && arg.equals(((Map<?, ?>) ad).get("id")) && ((Map<?, ?>) ad).get("title") != null) {
                    name = arg + " (" + ((Map<?, ?>) ad).get("title") + ")";
                }
            }
            return new Reply(200, "text/html; charset=utf-8", "<!DOCTYPE html>\n<html><head><title>Landing page</title></head><body>"
                    + "<h1>Landing page of ad " + html(name) + "</h1>"
                    + "<p>The click cookie " + (cookieBack ? "came back" : "did not come back") + ".</p></body></html>\n");
        }
        Integer count = hits.get(arg);
        hits.put(arg, count == null ? 1 : count.intValue() + 1);
        return new Reply(200, TEXT_TYPE, "ok");
    }

    /** Opens a new session for a device key; "old" is the session it replaces. */
    private Reply connect(Map<String, Object> request, String old, String host) {
        Object key = path(request, "device/key");
        if (!(key instanceof String) || ((String) key).isEmpty()) {
            return error(200, -1, "device/key is missing");
        }
        if (old != null) {
            sessionKeys.remove(old);
            cookies.remove(old);
        }
        String sid = UUID.randomUUID().toString().replace("-", "");
        String cookie = UUID.randomUUID().toString().replace("-", "");
        sessionKeys.put(sid, (String) key);
        cookies.put(sid, cookie);
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        result.put("sid", sid);
        result.put("cookie", cookie);
        result.put("file_url", "http://" + host + "/files/{id}");
        result.put("rec", Boolean.TRUE);
        if (appDigests.containsKey(key)) {
            result.put("ac", appDigests.get(key));
        }
        return new Reply(200, JSON_TYPE, Json.write(result));
    }

    /**
     * Up to "cnt" (default 1) ads of type "t". Within a session, the fetches for one placement
     * walk through the ads of its type in turn, starting with the first.
     */
    private Reply fetch(String sid, Map<String, Object> request, String host) throws IOException {
        Object type = request.get("t");
        int count = request.get("cnt") instanceof Number ? ((Number) request.get("cnt")).intValue() : 1;
        List<Object> matching = new ArrayList<Object>();
        for (Object ad : ads(host)) {
            if (ad instanceof Map && type != null && type.equals(((Map<?, ?>) ad).get("type"))) {
                matching.add(ad);
            }
        }
        String turn = sid + " " + type + " " + request.get("plm");
        int first = nextAd.containsKey(turn) ? nextAd.get(turn).intValue() : 0;
        List<Object> chosen = new ArrayList<Object>();
        for (int i = 0; i < Math.min(count, matching.size()); i++) {
            chosen.add(matching.get((first + i) % matching.size()));
        }
        nextAd.put(turn, matching.isEmpty() ? 0 : (first + chosen.size()) % matching.size());
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        result.put("ads", chosen);
        result.put("cookie", cookies.get(sid));
        return new Reply(200, JSON_TYPE, Json.write(result));
    }

    /** Keeps the posted events and the newest app-list digest of the session's device key. */
    private Reply track(String sid, Map<String, Object> request) {
        if (request.get("events") instanceof List) {
            for (Object event : (List<?>) request.get("events")) {
                if (event instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> map = (Map<String, Object>) event;
                    events.add(map);
                }
            }
        }
        if (request.get("apps") instanceof List) {
            for (Object apps : (List<?>) request.get("apps")) {
                Object ac = apps instanceof Map ? ((Map<?, ?>) apps).get("ac") : null;
                if (ac instanceof String) {
                    appDigests.put(sessionKeys.get(sid), (String) ac);
                }
            }
        }
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        result.put("status", "ok");
        result.put("cookie", cookies.get(sid));
        return new Reply(200, JSON_TYPE, Json.write(result));
    }

    /** The ads of ads.json, read afresh, with "{host}" replaced. */
    private List<?> ads(String host) throws IOException {
        String text = new String(Files.readAllBytes(dir.resolve("ads.json")), StandardCharsets.UTF_8);
        Object ads = Json.parse(text.replace("{host}", host));
        return ads instanceof List ? (List<?>) ads : Collections.emptyList();
    }

    private static Reply error(int status, int code, String reason) {
        Map<String, Object> error = new LinkedHashMap<String, Object>();
        error.put("code", Long.valueOf(code));
        error.put("reason", reason);
        return new Reply(status, JSON_TYPE, Json.write(Collections.singletonMap("error", error)));
    }

    /** The value at a '/'-separated path of nested objects, or null. */
    private static Object path(Object value, String path) {
        for (String key : path.split("/")) {
            value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
        }
        return value;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (rawQuery == null) {
            return params;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        if (ext.equals("png")) return "image/png";
        if (ext.equals("gif")) return "image/gif";
        if (ext.equals("jpg") || ext.equals("jpeg")) return "image/jpeg";
        if (ext.equals("html")) return "text/html; charset=utf-8";
        if (ext.equals("mp4")) return "video/mp4";
        if (ext.equals("apk")) return "application/vnd.android.package-archive";
        if (ext.equals("json")) return JSON_TYPE;
        return "application/octet-stream";
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * A small JSON reader and writer. Objects are read as LinkedHashMap, arrays as ArrayList,
     * integers as Long, other numbers as Double; a malformed text throws IllegalArgumentException.
     */
    static final class Json {
        private final String text;
        private int pos;

        private Json(String text) {
            this.text = text;
        }

        static Object parse(String text) {
            Json reader = new Json(text);
            Object value = reader.value();
            reader.skipSpace();
            if (reader.pos < text.length()) {
                throw reader.fail("text after the value");
            }
            return value;
        }

        static String write(Object value) {
            StringBuilder out = new StringBuilder();
            write(value, out);
            return out.toString();
        }

        private Object value() {
            skipSpace();
            char c = pos < text.length() ? text.charAt(pos) : '\0';
            if (c == '{') {
                pos++;
                Map<String, Object> map = new LinkedHashMap<String, Object>();
                if (!take('}')) {
                    do {
                        skipSpace();
                        String key = string();
                        expect(':');
                        map.put(key, value());
                    } while (take(','));
                    expect('}');
                }
                return map;
            }
            if (c == '[') {
                pos++;
                List<Object> list = new ArrayList<Object>();
                if (!take(']')) {
                    do {
                        list.add(value());
                    } while (take(','));
                    expect(']');
                }
                return list;
            }
            if (c == '"') return string();
            if (text.startsWith("true", pos)) { pos += 4; return Boolean.TRUE; }
            if (text.startsWith("false", pos)) { pos += 5; return Boolean.FALSE; }
            if (text.startsWith("null", pos)) { pos += 4; return null; }
            return number();
        }

        private String string() {
            if (pos >= text.length() || text.charAt(pos) != '"') {
                throw fail("a string expected");
            }
            pos++;
            StringBuilder out = new StringBuilder();
            while (true) {
                if (pos >= text.length()) {
                    throw fail("unterminated string");
                }
                char c = text.charAt(pos++);
                if (c == '"') {
                    return out.toString();
                }
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                char e = pos < text.length() ? text.charAt(pos++) : '\0';
                switch (e) {
                    case '"': case '\\': case '/': out.append(e); break;
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'n': out.append('\n'); break;
                    case 'r': out.append('\r'); break;
                    case 't': out.append('\t'); break;
                    case 'u':
                        if (pos + 4 > text.length()) {
                            throw fail("short \\u escape");
                        }
                        out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                        pos += 4;
                        break;
                    default: throw fail("bad escape");
                }
            }
        }

        private Number number() {
            int start = pos;
            while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
                pos++;
            }
            String number = text.substring(start, pos);
            try {
                return number.matches("-?\\d{1,18}") ? (Number) Long.valueOf(number) : (Number) Double.valueOf(number);
            } catch (NumberFormatException ex) {
                throw fail(number.isEmpty() ? "unexpected character" : "bad number " + number);
            }
        }

        private boolean take(char c) {
            skipSpace();
            if (pos < text.length() && text.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!take(c)) {
                throw fail("'" + c + "' expected");
            }
        }

        private void skipSpace() {
            while (pos < text.length() && " \t\r\n".indexOf(text.charAt(pos)) >= 0) {
                pos++;
            }
        }

        private IllegalArgumentException fail(String message) {
            return new IllegalArgumentException(message + " at offset " + pos);
        }

        private static void write(Object value, StringBuilder out) {
            if (value instanceof Map) {
                out.append('{');
                String separator = "";
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    out.append(separator);
                    quote(String.valueOf(entry.getKey()), out);
                    out.append(':');
                    write(entry.getValue(), out);
                    separator = ",";
                }
                out.append('}');
            } else if (value instanceof List) {
                out.append('[');
                String separator = "";
                for (Object item : (List<?>) value) {
                    out.append(separator);
                    write(item, out);
                    separator = ",";
                }
                out.append(']');
            } else if (value instanceof String) {
                quote((String) value, out);
            } else if (value instanceof Double && (((Double) value).isNaN() || ((Double) value).isInfinite())) {
                out.append("null");
            } else {
                out.append(value); // other numbers, booleans and null
            }
        }

        private static void quote(String text, StringBuilder out) {
            out.append('"');
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c == '"' || c == '\\') {
                    out.append('\\').append(c);
                } else if (c < 0x20) {
                    out.append(String.format("\\u%04x", (int) c));
                } else {
                    out.append(c);
                }
            }
            out.append('"');
        }
    }
}
