package server;

/*
 * Replacement for the app's backend (loyalty API, six auth API, shop API, fcframework API,
 * assortment API, the offline check, image-recognition data sets, web pages): a small HTTP server
 * on the JDK's com.sun.net.httpserver, with in-memory state seeded from the JSON files in
 * stubs/server/data. Not the real backend; it does the work the app's requests ask for.
 *
 * How an area adds its calls:
 *  - a class in package server with `static void register(Server s)`, called in start() below;
 *  - in register: s.get(Server.LOY + "/coupon/{id}", r -> ...), likewise s.post, s.put, s.delete.
 *    A handler returns a JSONObject (sent as {"status":200,"result":it}), null (result {}), or a
 *    Res (any other reply: Res.json, Res.html, Res.bytes, Res.redirect); it throws
 *    Server.fail(code, message) for an error reply {"status":code,"message":message}.
 *  - Req: r.path("id") (a {id} segment), r.param("name") (query or form field), r.json("person")
 *    (a form field holding JSON), r.body() (a JSON request body), r.account() (the account of the
 *    Auth-Token header, or null), r.requireAccount() (401 without one).
 *  - State: s.data("coupons") is the JSON object of data/coupons.json, read on first use and kept
 *    as the live state: change it in place. reset() drops all state, so the next data() call reads
 *    the seed again; keep no state in static fields. "${BASE}" in a data file becomes base().
 *    s.account(id), s.balance(account) / s.addBalance(account, delta) (hundredths of points),
 *    s.setting(name) (data/settings.json), s.mail(...) (the outbox), s.file(name) (bytes of a data
 *    file), s.nextId(prefix).
 *
 *  - JSON: the code must compile against both org.json (standalone) and Android's (tests), where
 *    JSONException is checked: inside handlers that's covered by `throws Exception`; elsewhere use
 *    the helpers obj(k, v, ...) (null values left out), put(o, k, v), arr(...), parse(text),
 *    copy(o), list(array). Put no Map or Collection into JSON (the two libraries differ there).
 *
 * For tests: Server.start(port) (once per JVM), reset(), set(name, value) for the settings
 * (offline, maintenance (every call answers 503), latestVersion, minimumVersion, versionMessage,
 * rateLimited, ...), mails() for the outbox. Standalone: `java server.Server [port]` (8765 by default) logs each call. The data
 * folder is found above the working directory or this class's location, or given by
 * -Dserver.data=<folder>.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class Server {

    public static final String LOY = "/loyalty/1";
    public static final String AUTH = "/six";
    public static final String SHOP = "/shop/1";
    public static final String FC = "/fc/1";
    public static final String ASSORTMENT = "/assortment/1";
    public static final String API = "/api/1";

    public interface Handler {
        Object handle(Req r) throws Exception;
    }

    /** An error reply. */
    public static class Fail extends RuntimeException {
        final int code;
        final JSONObject result;

        Fail(int code, String message, JSONObject result) {
            super(message);
            this.code = code;
            this.result = result;
        }
    }

    public static Fail fail(int code, String message) {
        return new Fail(code, message, null);
    }

    /** An error reply that also carries a result object. */
    public static Fail fail(int code, String message, JSONObject result) {
        return new Fail(code, message, result);
    }

    /** An envelope with a top-level message (and a result), for the calls that read one. */
    public static Res res(int status, String message, JSONObject result) {
        return Res.json(status, obj("status", status, "message", message, "result", result));
    }

    /** A reply other than the plain envelope. */
    public static class Res {
        final int code;
        final String type;
        final byte[] body;
        final String location;

        Res(int code, String type, byte[] body, String location) {
            this.code = code;
            this.type = type;
            this.body = body;
            this.location = location;
        }

        public static Res json(int code, JSONObject body) {
            return new Res(code, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8), null);
        }

        public static Res html(String html) {
            return new Res(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8), null);
        }

        public static Res bytes(String type, byte[] body) {
            return new Res(200, type, body, null);
        }

        public static Res redirect(String location) {
            return new Res(302, "text/plain", new byte[0], location);
        }
    }

    /** One request. */
    public class Req {
        public final String method;
        public final String pathText;
        final Map<String, String> pathParams = new HashMap<>();
        final Map<String, String> query;
        final Map<String, String> form;
        final String bodyText;
        final String token;

        Req(String method, String path, Map<String, String> query, String bodyText, String contentType, String token) {
            this.method = method;
            this.pathText = path;
            this.query = query;
            this.bodyText = bodyText;
            this.token = token == null ? "" : token;
            boolean isJson = contentType != null && contentType.contains("json");
            this.form = isJson ? new HashMap<>() : parseForm(bodyText);
        }

        public String path(String name) {
            return pathParams.get(name);
        }

        /** A form field, else a query parameter, else null. */
        public String param(String name) {
            String v = form.get(name);
            return v != null ? v : query.get(name);
        }

        public String param(String name, String def) {
            String v = param(name);
            return v == null ? def : v;
        }

        public int intParam(String name, int def) {
            String v = param(name);
            try {
                return v == null || v.isEmpty() ? def : Integer.parseInt(v.trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        public boolean boolParam(String name) {
            return "true".equalsIgnoreCase(param(name)) || "1".equals(param(name));
        }

        /** A field holding JSON (form or query), or null. */
        public JSONObject json(String name) {
            String v = param(name);
            if (v == null || v.isEmpty()) return null;
            try {
                return new JSONObject(v);
            } catch (Exception e) {
                throw fail(400, "Invalid " + name);
            }
        }

        /** The request body as JSON ({} when empty). */
        public JSONObject body() {
            if (bodyText == null || bodyText.trim().isEmpty()) return new JSONObject();
            try {
                return new JSONObject(bodyText);
            } catch (Exception e) {
                throw fail(400, "Invalid body");
            }
        }

        public String token() {
            return token;
        }

        /** The account of the Auth-Token header, or null. */
        public JSONObject account() {
            if (token.isEmpty()) return null;
            String id = data("tokens").optString(token, null);
            return id == null ? null : Server.this.account(id);
        }

        public JSONObject requireAccount() {
            JSONObject a = account();
            if (a == null) throw fail(401, "Invalid Auth Token");
            return a;
        }
    }

    private static Server sInstance;

    private final List<Object[]> routes = new ArrayList<>();
    private final Map<String, JSONObject> state = new HashMap<>();
    private final List<JSONObject> outbox = new ArrayList<>();
    private final File dataDir;
    private HttpServer http;
    private int port;
    private long idCounter;

    Server(File dataDir) {
        this.dataDir = dataDir;
        get("/images/{name}", r -> Res.bytes("image/png", placeholderPng(r.path("name"))));
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Server s = start(port);
        s.set("log", true);
        System.out.println("Replacement server on " + s.base());
    }

    /** Starts the server once per JVM (per class loader); later calls return the running one. */
    public static synchronized Server start(int port) {
        if (sInstance != null) return sInstance;
        Server s = new Server(findDataDir());
        Start.register(s);
        Auth.register(s);
        Persons.register(s);
        Content.register(s);
        Savings.register(s);
        Geo.register(s);
        Pages.register(s);
        Shop.register(s);
        Coupons.register(s);
        SaverBooks.register(s);
        YoghurtBarn.register(s);
        Cashback.register(s);
        // A copy of this class in another class loader (a second Robolectric sandbox) may hold the
        // port: its server stops and this one starts from the seed.
        String key = "server.http." + port;
        Object other = System.getProperties().get(key);
        if (other instanceof HttpServer) ((HttpServer) other).stop(0);
        Object otherFront = System.getProperties().get(key + ".front");
        if (otherFront instanceof ServerSocket) closeQuietly((ServerSocket) otherFront);
        ServerSocket front;
        try {
            // The JDK server listens inside; the port takes requests through relay() below.
            s.http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            System.getProperties().put(key, s.http);
            front = new ServerSocket();
            front.setReuseAddress(true);
            front.bind(new InetSocketAddress("localhost", port));
            System.getProperties().put(key + ".front", front);
        } catch (IOException e) {
            throw new IllegalStateException("server: port " + port, e);
        }
        s.port = port;
        s.http.createContext("/", s::exchange);
        java.util.concurrent.ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "server");
            t.setDaemon(true);
            return t;
        });
        s.http.setExecutor(pool);
        s.http.start();
        int inner = s.http.getAddress().getPort();
        pool.execute(() -> {
            while (!front.isClosed()) {
                try {
                    Socket client = front.accept();
                    pool.execute(() -> relay(client, inner, pool));
                } catch (IOException e) {
                    // closed
                }
            }
        });
        sInstance = s;
        return s;
    }

    /** A header name as HTTP allows it (a token). */
    private static final java.util.regex.Pattern HEADER_NAME = java.util.regex.Pattern.compile("[!#$%&'*+.^_`|~0-9A-Za-z-]+");

    /**
     * Hands one connection to the JDK server. Header lines whose names HTTP doesn't allow (the
     * app's "code[0]") are dropped first, as a usual web server does; the JDK server would refuse
     * the whole request. One request per connection (Connection: close), so each head is seen.
     */

    private static void relay(Socket client, int innerPort, java.util.concurrent.Executor pool) {
        try (Socket c = client; Socket inner = new Socket(java.net.InetAddress.getLoopbackAddress(), innerPort)) {
            InputStream in = new java.io.BufferedInputStream(c.getInputStream());
            OutputStream toInner = inner.getOutputStream();
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            boolean first = true;
            int b;
            while ((b = in.read()) >= 0) {
                line.write(b);
                if (b != '\n') continue;
                String text = new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
                line.reset();
                boolean end = text.trim().isEmpty();
                int colon = text.indexOf(':');
                String name = colon > 0 ? text.substring(0, colon) : "";
                if (end) toInner.write("Connection: close\r\n".getBytes(StandardCharsets.ISO_8859_1));
                if (first || end || (HEADER_NAME.matcher(name).matches() && !name.equalsIgnoreCase("Connection"))) {
                    toInner.write(text.getBytes(StandardCharsets.ISO_8859_1));
                }
                first = false;
                if (end) break;
            }
            toInner.flush();
            pool.execute(() -> pipe(in, toInner));
            pipe(inner.getInputStream(), c.getOutputStream());
        } catch (IOException e) {
            // the client went away
        }
    }

    private static void pipe(InputStream in, OutputStream out) {
        byte[] buf = new byte[8192];
        try {
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException e) {
            // closed
        }
    }

    private static void closeQuietly(ServerSocket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private static File findDataDir() {
        String prop = System.getProperty("server.data");
        if (prop != null) return new File(prop);
        // Looked for above the working directory, then above where this class was loaded from.
        File[] starts = {new File("").getAbsoluteFile(), null};
        try {
            starts[1] = new File(Server.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (Exception | Error e) {
            // no code source: the working directory alone
        }
        for (File dir : starts) {
            for (; dir != null; dir = dir.getParentFile()) {
                File d = new File(dir, "stubs/server/data");
                if (d.isDirectory()) return d;
            }
        }
        return new File("stubs/server/data");
    }

    public String base() {
        return "http://localhost:" + port;
    }

    // ---- routes

    public void get(String pattern, Handler h) {
        route("GET", pattern, h);
    }

    public void post(String pattern, Handler h) {
        route("POST", pattern, h);
    }

    public void put(String pattern, Handler h) {
        route("PUT", pattern, h);
    }

    public void delete(String pattern, Handler h) {
        route("DELETE", pattern, h);
    }

    public void route(String method, String pattern, Handler h) {
        routes.add(new Object[]{method, segments(pattern), h});
    }

    private static String[] segments(String path) {
        String p = path.replaceAll("/+", "/");
        if (p.startsWith("/")) p = p.substring(1);
        if (p.endsWith("/")) p = p.substring(0, p.length() - 1);
        return p.isEmpty() ? new String[0] : p.split("/");
    }

    private void exchange(HttpExchange ex) throws IOException {
        Res res;
        try {
            String method = ex.getRequestMethod();
            String rawQuery = ex.getRequestURI().getRawQuery();
            byte[] in = readAll(ex.getRequestBody());
            String body = new String(in, StandardCharsets.UTF_8);
            String path = ex.getRequestURI().getPath();
            Req req = new Req(method, path, parseForm(rawQuery), body,
                    ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestHeaders().getFirst("Auth-Token"));
            synchronized (this) {
                res = dispatch(req);
                if (Boolean.TRUE.equals(setting("log"))) {
                    System.out.println(method + " " + ex.getRequestURI() + (body.isEmpty() ? "" : " " + body) + " -> " + res.code);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            res = error(500, String.valueOf(e), null);
        }
        if (res.location != null) ex.getResponseHeaders().set("Location", res.location);
        ex.getResponseHeaders().set("Content-Type", res.type);
        // one request per connection (see relay)
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(res.code, res.body.length == 0 ? -1 : res.body.length);
        if (res.body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(res.body);
            }
        }
        ex.close();
    }

    private Res dispatch(Req req) {
        if (flag("maintenance") && !req.pathText.startsWith("/pages") && !req.pathText.startsWith("/images")) {
            return error(503, String.valueOf(setting("offlineMessage")), null);
        }
        String[] segs = segments(req.pathText);
        Object[] best = null;
        int bestLiterals = -1;
        boolean pathKnown = false;
        for (Object[] route : routes) {
            String[] pat = (String[]) route[1];
            if (pat.length != segs.length) continue;
            int literals = 0;
            boolean ok = true;
            for (int i = 0; i < pat.length && ok; i++) {
                if (pat[i].startsWith("{")) continue;
                if (pat[i].equals(segs[i])) literals++;
                else ok = false;
            }
            if (!ok) continue;
            pathKnown = true;
            if (route[0].equals(req.method) && literals > bestLiterals) {
                best = route;
                bestLiterals = literals;
            }
        }
        if (best == null) return error(pathKnown ? 405 : 404, "Not Found", null);
        String[] pat = (String[]) best[1];
        for (int i = 0; i < pat.length; i++) {
            if (pat[i].startsWith("{")) req.pathParams.put(pat[i].substring(1, pat[i].length() - 1), segs[i]);
        }
        try {
            Object out = ((Handler) best[2]).handle(req);
            if (out instanceof Res) return (Res) out;
            JSONObject env = new JSONObject();
            env.put("status", 200);
            env.put("result", out == null ? new JSONObject() : out);
            return Res.json(200, env);
        } catch (Fail f) {
            return error(f.code, f.getMessage(), f.result);
        } catch (Exception e) {
            e.printStackTrace();
            return error(500, String.valueOf(e), null);
        }
    }

    private static Res error(int code, String message, JSONObject result) {
        return Res.json(code, obj("status", code, "message", message, "result", result));
    }

    static Map<String, String> parseForm(String text) {
        Map<String, String> m = new HashMap<>();
        if (text == null || text.isEmpty()) return m;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(decode(k), decode(v));
        }
        return m;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    // ---- state

    /** The live state of data/<name>.json (an empty object when there is no such file). */
    public synchronized JSONObject data(String name) {
        JSONObject o = state.get(name);
        if (o == null) {
            File f = new File(dataDir, name + ".json");
            try {
                o = f.isFile() ? parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)
                        .replace("${BASE}", base())) : new JSONObject();
            } catch (IOException e) {
                throw new IllegalStateException("server: " + f, e);
            }
            state.put(name, o);
        }
        return o;
    }

    /** The bytes of a file under data/, or null. */
    public byte[] file(String relativePath) {
        File f = new File(dataDir, relativePath);
        try {
            return relativePath.contains("..") || !f.isFile() ? null : Files.readAllBytes(f.toPath());
        } catch (IOException e) {
            return null;
        }
    }

    /** Back to the seed: all state, settings, tokens and mails. */
    public synchronized void reset() {
        state.clear();
        outbox.clear();
    }

    public synchronized Object setting(String name) {
        return data("settings").opt(name);
    }

    public synchronized Server set(String name, Object value) {
        put(data("settings"), name, value);
        return this;
    }

    public synchronized boolean flag(String name) {
        return data("settings").optBoolean(name, false);
    }

    /** A new id, unique in this run. */
    public synchronized String nextId(String prefix) {
        return prefix + (1000 + ++idCounter);
    }

    // ---- accounts (data/accounts.json: {"accounts":[{id, username, person:{...}, balance, ...}]})

    public synchronized JSONArray accounts() {
        JSONObject d = data("accounts");
        if (!d.has("accounts")) put(d, "accounts", new JSONArray());
        return d.optJSONArray("accounts");
    }

    public synchronized JSONObject account(String id) {
        JSONArray a = accounts();
        for (int i = 0; i < a.length(); i++) {
            if (a.optJSONObject(i).optString("id").equals(id)) return a.optJSONObject(i);
        }
        return null;
    }

    /** The points balance in hundredths. */
    public synchronized int balance(JSONObject account) {
        return account.optInt("balance", 0);
    }

    public synchronized void addBalance(JSONObject account, int delta) {
        put(account, "balance", balance(account) + delta);
    }

    /** A new token for an account. */
    public synchronized String login(JSONObject account) {
        String token = java.util.UUID.randomUUID().toString().replace("-", "");
        put(data("tokens"), token, account.optString("id"));
        return token;
    }

    // ---- JSON without checked exceptions (Android's org.json throws a checked JSONException)

    /** An object from key, value pairs; null values are left out (the app reads null as "null"). */
    public static JSONObject obj(Object... keyValues) {
        JSONObject o = new JSONObject();
        for (int i = 0; i + 1 < keyValues.length; i += 2) put(o, (String) keyValues[i], keyValues[i + 1]);
        return o;
    }

    /** Sets a key; a null value removes it. */
    public static JSONObject put(JSONObject o, String key, Object value) {
        try {
            if (value == null) o.remove(key);
            else o.put(key, value);
            return o;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static JSONArray arr(Object... values) {
        JSONArray a = new JSONArray();
        for (Object v : values) a.put(v);
        return a;
    }

    public static JSONObject parse(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static JSONObject copy(JSONObject o) {
        return parse(o.toString());
    }

    /** The objects of an array (skipping other values). */
    public static List<JSONObject> list(JSONArray a) {
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            if (a.optJSONObject(i) != null) l.add(a.optJSONObject(i));
        }
        return l;
    }

    // ---- outbox

    /** Puts a mail in the outbox. */
    public synchronized void mail(String to, String subject, String text, String link) {
        outbox.add(obj("to", to, "subject", subject, "text", text, "link", link));
    }

    /** The mails sent since the last reset, oldest first. */
    public synchronized List<JSONObject> mails() {
        return new ArrayList<>(outbox);
    }

    // ---- images: a solid placeholder per name, for image URLs in the data (${BASE}/images/x.png)

    static {
        System.setProperty("java.awt.headless", "true");
    }

    static byte[] placeholderPng(String name) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        float hue = (name.hashCode() & 0xffff) / 65535f;
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor(hue, 0.5f, 0.85f));
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
