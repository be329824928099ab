/*
 * Stand-in for the school e-classroom backend, for tests and local runs.
 *
 * A small working fake of the server the Android app talks to (see shared/ENDPOINTS.md):
 * seed data from stubs/backend/seed.json, state kept in memory, files served from
 * stubs/backend/files under /study/files/.
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BackendServer {
    private final HttpServer http;
    private final ExecutorService pool;
    private final Api api;

    public static BackendServer start(int port) {
        return start(port, new File("stubs/backend"));
    }

    public static BackendServer start(int port, File dataDir) {
        try {
            return new BackendServer(port, dataDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private BackendServer(int requestedPort, File dataDir) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 50);
        api = new Api(dataDir, "http://127.0.0.1:" + getPort());
        pool = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "backend-http");
            t.setDaemon(true);
            return t;
        });
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        BackendServer server = start(port);
        System.out.println("e-classroom backend stand-in listening on http://127.0.0.1:" + server.getPort());
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        Thread.currentThread().join();
    }

    private static boolean hex(char c) {
        return Character.digit(c, 16) >= 0;
    }

    private void handle(HttpExchange ex) {
        try {
            Req req = Req.parse(ex);
            Object out;
            try {
                out = api.dispatch(req);
            } catch (RuntimeException e) {
                out = new Res(500, "application/json;charset=UTF-8",
                        ("{\"error\":\"" + e.getClass().getSimpleName() + "\"}").getBytes(StandardCharsets.UTF_8));
            }
            Res res = Res.of(out);
            ex.getResponseHeaders().set("Content-Type", res.type);
            for (String cookie : res.cookies) ex.getResponseHeaders().add("Set-Cookie", cookie);
            boolean head = "HEAD".equals(ex.getRequestMethod());
            ex.sendResponseHeaders(res.status, head ? -1 : res.body.length);
            if (!head) ex.getResponseBody().write(res.body);
        } catch (IOException ignored) {
        } finally {
            ex.close();
        }
    }

    /** One parsed request: path, query, form and JSON body, cookies. */
    static final class Req {
        String method, path, body = "";
        final Map<String, String> query = new LinkedHashMap<>();
        final Map<String, String> form = new LinkedHashMap<>();
        final Map<String, String> cookies = new LinkedHashMap<>();
        JsonElement json;

        static Req parse(HttpExchange ex) throws IOException {
            Req r = new Req();
            r.method = ex.getRequestMethod();
            URI uri = ex.getRequestURI();
            r.path = decode(uri.getRawPath() == null ? "/" : uri.getRawPath(), false);
            parsePairs(uri.getRawQuery(), r.query);
            byte[] raw = ex.getRequestBody().readAllBytes();
            r.body = new String(raw, StandardCharsets.UTF_8);
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).toLowerCase(Locale.ROOT);
            String trimmed = r.body.trim();
            if (type.contains("json") || trimmed.startsWith("{") || trimmed.startsWith("[")) {
                try {
                    r.json = JsonParser.parseString(trimmed);
                } catch (RuntimeException ignored) {
                }
            }
            if (r.json == null && (type.contains("form-urlencoded") || trimmed.contains("="))) parsePairs(trimmed, r.form);
            List<String> cookieHeaders = ex.getRequestHeaders().get("Cookie");
            if (cookieHeaders != null) {
                for (String h : cookieHeaders) {
                    for (String part : h.split(";")) {
                        int eq = part.indexOf('=');
                        if (eq > 0) r.cookies.putIfAbsent(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
                    }
                }
            }
            return r;
        }

        /** Splits a=b&c=d; keeps the first non-empty value of a repeated key. */
        static void parsePairs(String s, Map<String, String> into) {
            if (s == null || s.isEmpty()) return;
            for (String pair : s.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String k = decode(eq < 0 ? pair : pair.substring(0, eq), true);
                String v = eq < 0 ? "" : decode(pair.substring(eq + 1), true);
                String old = into.get(k);
                if (old == null || old.isEmpty()) into.put(k, v);
            }
        }

        /** Lenient percent-decoding as UTF-8; raw non-ASCII characters are kept as they are. */
        static String decode(String s, boolean plusIsSpace) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '%' && i + 2 < s.length() && hex(s.charAt(i + 1)) && hex(s.charAt(i + 2))) {
                    bytes.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                    i += 2;
                } else if (c == '+' && plusIsSpace) {
                    bytes.write(' ');
                } else {
                    byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                    bytes.write(b, 0, b.length);
                }
            }
            return bytes.toString(StandardCharsets.UTF_8);
        }

        /** A parameter from the query, then the form, then the top level of a JSON object body. */
        String p(String key) {
            String v = query.get(key);
            if (v != null && !v.isEmpty()) return v;
            v = form.get(key);
            if (v != null && !v.isEmpty()) return v;
            JsonObject o = obj();
            return Api.str(o, key);
        }

        String p(String key, String def) {
            String v = p(key);
            return v == null || v.isEmpty() ? def : v;
        }

        JsonObject obj() {
            return json != null && json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
        }
    }

    /** A response: status, content type, body bytes, cookies to set. */
    static final class Res {
        final int status;
        final String type;
        final byte[] body;
        final List<String> cookies = new ArrayList<>();

        Res(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Res of(Object out) {
            if (out instanceof Res) return (Res) out;
            if (out instanceof JsonElement)
                return new Res(200, "application/json;charset=UTF-8", Api.G.toJson((JsonElement) out).getBytes(StandardCharsets.UTF_8));
            return new Res(200, "text/plain;charset=UTF-8", String.valueOf(out).getBytes(StandardCharsets.UTF_8));
        }
    }
}
