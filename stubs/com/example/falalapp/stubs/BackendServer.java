/*
 * Stand-in for the Falalá app backend, used by tests and the local start. Runs in-process on the
 * JDK HttpServer, keeps all data in memory (seeded from seed.json) and is not the real service.
 */
package com.example.falalapp.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BackendServer {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final long TOKEN_TTL_SEC = 30L * 24 * 3600;
    private static final DateTimeFormatter ISO =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final String[] PRIVATE_LUGAR_KEYS =
            {"presupuesto_total", "gastado_pauta", "saldo_pauta", "valor_por_contacto", "presupuesto_diario"};

    interface Handler { Object handle(Req r) throws Exception; }

    record Route(String method, String[] parts, Handler handler) {
        Map<String, String> match(String[] segs) {
            if (segs.length != parts.length) return null;
            Map<String, String> params = new HashMap<>();
            for (int i = 0; i < parts.length; i++) {
                String seg = URLDecoder.decode(segs[i].replace("+", "%2B"), StandardCharsets.UTF_8);
                if (parts[i].startsWith("{")) params.put(parts[i].substring(1, parts[i].length() - 1), seg);
                else if (!parts[i].equals(seg)) return null;
            }
            return params;
        }
        int literals() { return (int) Arrays.stream(parts).filter(p -> !p.startsWith("{")).count(); }
    }

    static final class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        HttpError(int status, String msg) { super(msg); this.status = status; }
    }

    record Resp(int status, String type, byte[] raw) {
        static Resp json(int status, Object body) {
            return new Resp(status, "application/json; charset=utf-8",
                    GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
        }
    }

    static HttpError err(int status, String msg) { return new HttpError(status, msg); }

    public static final class Req {
        final BackendServer s;
        final String method;
        final Map<String, String> path;
        final Map<String, String> query;
        final Headers headers;
        final byte[] body;

        Req(BackendServer s, String method, Map<String, String> path, Map<String, String> query, Headers headers, byte[] body) {
            this.s = s; this.method = method; this.path = path; this.query = query; this.headers = headers; this.body = body;
        }
        String p(String k) { return path.get(k); }
        int pi(String k) {
            try { return Integer.parseInt(p(k)); } catch (NumberFormatException e) { throw err(400, "Parámetro inválido: " + k); }
        }
        String q(String k) { String v = query.get(k); return v == null || v.isBlank() ? null : v.trim(); }
        int qi(String k, int def) {
            String v = q(k);
            if (v == null) return def;
            try { return (int) Double.parseDouble(v); } catch (NumberFormatException e) { throw err(400, "Parámetro inválido: " + k); }
        }
        JsonElement el() {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            return text.isEmpty() ? JsonNull.INSTANCE : JsonParser.parseString(text);
        }
        JsonObject json() {
            JsonElement e = el();
            if (e.isJsonNull()) return new JsonObject();
            if (!e.isJsonObject()) throw err(400, "Se esperaba un objeto JSON");
            return e.getAsJsonObject();
        }
        JsonObject user() {
            String h = headers.getFirst("Authorization");
            JsonObject u = s.verify(h);
            if (u == null) throw err(401, h == null ? "Falta el token de sesión" : "Token inválido o vencido");
            return u;
        }
        JsonObject userOpt() { return headers.getFirst("Authorization") == null ? null : user(); }
    }

    record Upload(String name, String filename, String type, byte[] data) {}

    final Object lock = new Object();
    private final List<Route> routes = new ArrayList<>();
    private final Map<String, Map<String, JsonObject>> tables = new HashMap<>();
    private final Map<String, Integer> counters = new HashMap<>();
    private final Map<String, List<Map<String, Object>>> records = new HashMap<>();
    private final Map<String, Object[]> media = new HashMap<>();
    /** What every seed picture and every seed clip serves (see servingMedia). */
    private final Object[] placeholder = {"image/jpeg", stubFile("media/placeholder.jpg")};
    private final Object[] clip = {"video/mp4", stubFile("media/clip.mp4")};
    private final byte[] key = new byte[32];
    private final SecureRandom random = new SecureRandom();
    private long lastMs;
    private HttpServer http;
    private ExecutorService pool;

    private BackendServer() { random.nextBytes(key); }

    public static BackendServer start() { return start(0); }

    /** Starts on the given port of 127.0.0.1; 0 picks a free one. */
    public static BackendServer start(int port) {
        BackendServer s = new BackendServer();
        AccountRoutes.register(s);
        LugarRoutes.register(s);
        TarjetaRoutes.register(s);
        CommunityRoutes.register(s);
        s.route("GET", "media/{id}", r -> {
            Object[] m = s.media.get(r.p("id"));
            if (m == null) throw err(404, "Archivo no encontrado");
            return new Resp(200, (String) m[0], (byte[]) m[1]);
        });
        try {
            s.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        s.loadSeed(new String(stubFile("seed.json"), StandardCharsets.UTF_8));
        s.pool = Executors.newFixedThreadPool(4, task -> {
            Thread t = new Thread(task, "backend-stub");
            t.setDaemon(true);
            return t;
        });
        s.http.setExecutor(s.pool);
        s.http.createContext("/", s::serve);
        s.http.start();
        return s;
    }

    public String baseUrl() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/"; }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    // ── Test-facing API ──

    public String issueToken(String userId, long expEpochSeconds) {
        JsonObject payload = obj("sub", userId, "iat", nowMs() / 1000, "exp", expEpochSeconds);
        String unsigned = b64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64(GSON.toJson(payload).getBytes(StandardCharsets.UTF_8));
        return unsigned + "." + b64(hmac(unsigned));
    }

    public List<Map<String, Object>> recorded(String kind) {
        synchronized (lock) {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> m : records.getOrDefault(kind, List.of())) out.add(new LinkedHashMap<>(m));
            return out;
        }
    }

    public List<String> fcmTokens(String userId) {
        synchronized (lock) {
            JsonObject u = t("usuarios").get(userId);
            List<String> out = new ArrayList<>();
            if (u != null) for (JsonElement e : arr(u, "fcmTokens")) out.add(e.getAsString());
            return out;
        }
    }

    public List<Map<String, Object>> sessions() { return snapshot("sesiones"); }

    @SuppressWarnings("unchecked")
    public Map<String, Object> userByEmail(String email) {
        synchronized (lock) {
            JsonObject u = findUserByEmail(email);
            return u == null ? null : (Map<String, Object>) plain(userView(u));
        }
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> lugar(int id) {
        synchronized (lock) {
            JsonObject l = t("lugares").get(String.valueOf(id));
            return l == null ? null : (Map<String, Object>) plain(l);
        }
    }

    public List<Map<String, Object>> nequiPayments() { return snapshot("pagos"); }

    public boolean approveNequiPayment(String messageId) {
        synchronized (lock) { return AccountRoutes.approve(this, messageId); }
    }

    public boolean rejectNequiPayment(String messageId, String reason) {
        synchronized (lock) {
            JsonObject p = t("pagos").get(messageId);
            if (p == null || !"pendiente".equals(s(p, "estado"))) return false;
            p.addProperty("estado", "rechazado");
            p.addProperty("ultimo_error", reason == null ? "Rechazado por el usuario en Nequi" : reason);
            return true;
        }
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> snapshot(String table) {
        synchronized (lock) {
            List<Map<String, Object>> out = new ArrayList<>();
            for (JsonObject o : t(table).values()) out.add((Map<String, Object>) plain(o));
            return out;
        }
    }

    // ── Routing ──

    void route(String method, String pattern, Handler h) { routes.add(new Route(method, pattern.split("/"), h)); }

    private void serve(HttpExchange ex) throws IOException {
        Resp resp;
        try {
            String raw = ex.getRequestURI().getRawPath();
            String path = raw.replaceAll("^/+", "").replaceAll("/+$", "");
            String[] segs = path.isEmpty() ? new String[0] : path.split("/", -1);
            byte[] body;
            try (InputStream in = ex.getRequestBody()) { body = in.readAllBytes(); }
            Route best = null;
            Map<String, String> params = null;
            boolean pathKnown = false;
            for (Route rt : routes) {
                Map<String, String> pm = rt.match(segs);
                if (pm == null) continue;
                pathKnown = true;
                if (rt.method().equals(ex.getRequestMethod()) && (best == null || rt.literals() > best.literals())) {
                    best = rt;
                    params = pm;
                }
            }
            if (best == null) throw err(pathKnown ? 405 : 404, pathKnown ? "Método no permitido" : "Ruta no encontrada: " + path);
            Req r = new Req(this, ex.getRequestMethod(), params, parseQuery(ex.getRequestURI().getRawQuery()),
                    ex.getRequestHeaders(), body);
            Object out;
            synchronized (lock) { out = best.handler().handle(r); }
            resp = out instanceof Resp rr ? rr : out == null ? new Resp(204, null, null) : Resp.json(200, out);
        } catch (HttpError e) {
            resp = error(e.status, e.getMessage());
        } catch (JsonParseException e) {
            resp = error(400, "El cuerpo no es JSON válido");
        } catch (IllegalStateException | UnsupportedOperationException | NumberFormatException | ClassCastException e) {
            resp = error(400, "Solicitud inválida: " + e.getMessage());
        } catch (Exception e) {
            resp = error(500, "Error interno: " + e);
        }
        if (resp.type() != null) ex.getResponseHeaders().set("Content-Type", resp.type());
        byte[] bytes = resp.raw();
        if (bytes == null || bytes.length == 0 || resp.status() == 204) {
            ex.sendResponseHeaders(resp.status(), -1);
        } else {
            ex.sendResponseHeaders(resp.status(), bytes.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
        }
        ex.close();
    }

    private static Resp error(int status, String msg) { return Resp.json(status, obj("message", msg, "error", msg)); }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            q.putIfAbsent(k, v);
        }
        return q;
    }

    // ── Seed & store ──

    private static byte[] stubFile(String name) {
        try (InputStream in = BackendServer.class.getResourceAsStream(name)) {
            if (in != null) return in.readAllBytes();
            return Files.readAllBytes(Path.of("stubs/com/example/falalapp/stubs/" + name));
        } catch (IOException e) {
            throw new UncheckedIOException(name + " not found on the classpath nor under stubs/", e);
        }
    }

    private void loadSeed(String json) {
        JsonObject root = servingMedia(JsonParser.parseString(json)).getAsJsonObject();
        for (JsonElement e : root.getAsJsonArray("usuarios")) {
            JsonObject u = e.getAsJsonObject();
            setPassword(u, s(u, "password"));
            u.remove("password");
            put("usuarios", u);
        }
        for (String table : List.of("lugares", "cursos", "comunidades", "alianzas", "transferencias"))
            for (JsonElement e : root.getAsJsonArray(table)) put(table, e.getAsJsonObject());
        for (JsonElement e : root.getAsJsonArray("resenas")) {
            JsonObject o = e.getAsJsonObject();
            o.addProperty("id", nextId("resenas"));
            put("resenas", o);
        }
        for (JsonElement e : root.getAsJsonArray("foro")) {
            JsonObject q = e.getAsJsonObject();
            JsonArray answers = arr(q, "respuestas");
            q.remove("respuestas");
            put("preguntas", q);
            for (JsonElement a : answers) {
                JsonObject ans = a.getAsJsonObject();
                ans.addProperty("preguntaId", i(q, "id"));
                put("respuestas", ans);
            }
        }
        JsonObject banner = root.getAsJsonObject("banner");
        banner.addProperty("id", 1);
        put("banners", banner);
        for (JsonObject l : t("lugares").values()) {
            if (!l.has("createdAt")) l.addProperty("createdAt", now());
            recomputeRating(l);
        }
    }

    /**
     * The seed names its pictures and clips relative to this server ("media/NAME.jpg" or ".mp4"):
     * one placeholder picture and one short clip, from stubs/.../media, are served under each name,
     * and the seed holds them as full URLs at this server's address. Other "media/" names are not
     * served.
     */
    private JsonElement servingMedia(JsonElement e) {
        if (e.isJsonObject()) for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) x.setValue(servingMedia(x.getValue()));
        if (e.isJsonArray()) for (int k = 0; k < e.getAsJsonArray().size(); k++) e.getAsJsonArray().set(k, servingMedia(e.getAsJsonArray().get(k)));
        if (!e.isJsonPrimitive() || !e.getAsString().startsWith("media/")) return e;
        String name = e.getAsString().substring("media/".length());
        if (name.endsWith(".jpg")) media.put(name, placeholder);
        if (name.endsWith(".mp4")) media.put(name, clip);
        return new JsonPrimitive(baseUrl() + e.getAsString());
    }

    Map<String, JsonObject> t(String name) { return tables.computeIfAbsent(name, k -> new LinkedHashMap<>()); }

    int nextId(String table) { return counters.merge(table, 1, Integer::sum); }

    void put(String table, JsonObject o) {
        String id = s(o, "id");
        if (id == null) { id = String.valueOf(nextId(table)); o.addProperty("id", Integer.parseInt(id)); }
        String digits = id.replaceAll("\\D", "");
        if (!digits.isEmpty() && digits.length() < 9) counters.merge(table, Integer.parseInt(digits), Math::max);
        t(table).put(id, o);
    }

    void record(String kind, JsonObject data) {
        @SuppressWarnings("unchecked")
        Map<String, Object> m = (Map<String, Object>) plain(data);
        m.put("at", now());
        records.computeIfAbsent(kind, k -> new ArrayList<>()).add(m);
    }

    String putMedia(Upload up) {
        String ext = up.filename() != null && up.filename().contains(".")
                ? up.filename().substring(up.filename().lastIndexOf('.')).replaceAll("[^.A-Za-z0-9]", "") : "";
        String id = "m" + nextId("media") + ext;
        media.put(id, new Object[]{up.type() == null ? "application/octet-stream" : up.type(), up.data()});
        return baseUrl() + "media/" + id;
    }

    // ── Users & tokens ──

    JsonObject findUserByEmail(String email) {
        if (email == null) return null;
        for (JsonObject u : t("usuarios").values()) if (email.trim().equalsIgnoreCase(s(u, "email"))) return u;
        return null;
    }

    void setPassword(JsonObject u, String password) {
        if (password == null) return;
        byte[] salt = new byte[12];
        random.nextBytes(salt);
        u.addProperty("salt", b64(salt));
        u.addProperty("passwordHash", hashPassword(b64(salt), password));
    }

    boolean checkPassword(JsonObject u, String password) {
        String hash = s(u, "passwordHash");
        return hash != null && password != null
                && MessageDigest.isEqual(hash.getBytes(StandardCharsets.UTF_8),
                hashPassword(s(u, "salt"), password).getBytes(StandardCharsets.UTF_8));
    }

    private static String hashPassword(String salt, String password) {
        try {
            return b64(MessageDigest.getInstance("SHA-256").digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static JsonObject userView(JsonObject u) {
        return obj("id", s(u, "id"), "nombre", s(u, "nombre"), "email", s(u, "email"),
                "plan", s(u, "plan") == null ? "free" : s(u, "plan"), "rol", s(u, "rol"));
    }

    JsonObject authResponse(JsonObject u) {
        return obj("token", issueToken(s(u, "id"), nowMs() / 1000 + TOKEN_TTL_SEC), "usuario", userView(u));
    }

    JsonObject verify(String header) {
        if (header == null || !header.startsWith("Bearer ")) return null;
        String[] parts = header.substring(7).trim().split("\\.", -1);
        if (parts.length != 3) return null;
        try {
            byte[] expected = b64(hmac(parts[0] + "." + parts[1])).getBytes(StandardCharsets.UTF_8);
            if (!MessageDigest.isEqual(expected, parts[2].getBytes(StandardCharsets.UTF_8))) return null;
            JsonObject payload = JsonParser.parseString(
                    new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
            if (!payload.has("exp") || payload.get("exp").getAsLong() <= nowMs() / 1000) return null;
            return t("usuarios").get(s(payload, "sub"));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private byte[] hmac(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String b64(byte[] b) { return Base64.getUrlEncoder().withoutPadding().encodeToString(b); }

    String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }


    // ── Places: shared views and counters ──

    JsonObject lugarOr404(String idOrSlug) {
        JsonObject l = t("lugares").get(idOrSlug);
        if (l == null) for (JsonObject x : t("lugares").values()) if (idOrSlug.equals(s(x, "slug"))) l = x;
        if (l == null) throw err(404, "Lugar no encontrado");
        return l;
    }

    JsonObject lugarView(JsonObject l) {
        JsonObject o = l.deepCopy();
        for (String k : PRIVATE_LUGAR_KEYS) o.remove(k);
        JsonObject owner = s(l, "ownerId") == null ? null : t("usuarios").get(s(l, "ownerId"));
        if (owner != null) o.addProperty("owner_nombre", s(owner, "nombre"));
        JsonObject tot = totals(i(l, "id"), 0);
        for (String k : List.of("views_card", "views_video", "clicks", "clicks_wa", "clicks_api"))
            o.addProperty(k, (long) d(tot, k));
        o.addProperty("views", (long) (d(tot, "views_card") + d(tot, "views_video")));
        return o;
    }

    void bump(JsonObject l, String counter, double by) {
        String fecha = today();
        JsonObject day = t("dias").computeIfAbsent(s(l, "id") + "|" + fecha, k -> obj("lugarId", i(l, "id"), "fecha", fecha));
        inc(day, counter, by);
    }

    JsonObject totals(int lugarId, int dias) {
        String from = dias <= 0 ? "" : LocalDate.now(ZoneOffset.UTC).minusDays(dias - 1L).toString();
        JsonObject sum = new JsonObject();
        for (JsonObject day : t("dias").values()) {
            if (i(day, "lugarId") != lugarId || s(day, "fecha").compareTo(from) < 0) continue;
            for (Map.Entry<String, JsonElement> e : day.entrySet())
                if (!e.getKey().equals("lugarId") && !e.getKey().equals("fecha")) inc(sum, e.getKey(), e.getValue().getAsDouble());
        }
        return sum;
    }

    void recomputeRating(JsonObject l) {
        double total = 0;
        int n = 0;
        for (JsonObject r : t("resenas").values()) if (i(r, "lugarId") == i(l, "id")) { total += d(r, "estrellas"); n++; }
        l.add("valoraciones", obj("rating", n == 0 ? 0.0 : Math.round(total / n * 10) / 10.0, "total_reviews", n));
    }

    // ── Time ──

    synchronized long nowMs() {
        long t = System.currentTimeMillis();
        lastMs = Math.max(t, lastMs + 1);
        return lastMs;
    }

    String now() { return ISO.format(Instant.ofEpochMilli(nowMs())); }

    static String isoAt(long ms) { return ISO.format(Instant.ofEpochMilli(ms)); }

    static String today() { return LocalDate.now(ZoneOffset.UTC).toString(); }

    // ── JSON helpers ──

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int k = 0; k < kv.length; k += 2) {
            Object v = kv[k + 1];
            o.add((String) kv[k], v instanceof JsonElement je ? je : GSON.toJsonTree(v));
        }
        return o;
    }

    static String s(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        if (e == null || e.isJsonNull()) return null;
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static double d(JsonObject o, String k) {
        String v = s(o, k);
        if (v == null || v.isBlank()) return 0;
        try { return Double.parseDouble(v.trim()); } catch (NumberFormatException e) { throw err(400, "Número inválido en " + k); }
    }

    static int i(JsonObject o, String k) { return (int) Math.round(d(o, k)); }

    static boolean b(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        if (e == null || !e.isJsonPrimitive()) return false;
        return e.getAsJsonPrimitive().isBoolean() ? e.getAsBoolean() : "true".equalsIgnoreCase(e.getAsString());
    }

    static JsonArray arr(JsonObject o, String k) {
        JsonElement e = o.get(k);
        if (e != null && e.isJsonArray()) return e.getAsJsonArray();
        JsonArray a = new JsonArray();
        o.add(k, a);
        return a;
    }

    static JsonObject sub(JsonObject o, String k) {
        JsonElement e = o.get(k);
        if (e != null && e.isJsonObject()) return e.getAsJsonObject();
        JsonObject n = new JsonObject();
        o.add(k, n);
        return n;
    }

    static JsonPrimitive num(double v) { return v == Math.rint(v) && Math.abs(v) < 1e15 ? new JsonPrimitive((long) v) : new JsonPrimitive(v); }

    static void inc(JsonObject o, String k, double by) { o.add(k, num(d(o, k) + by)); }

    static double round2(double v) { return Math.round(v * 100) / 100.0; }

    static String str(JsonObject body, String... keys) {
        for (String k : keys) { String v = s(body, k); if (v != null && !v.isBlank()) return v.trim(); }
        return null;
    }

    static String norm(String v) {
        if (v == null) return "";
        String n = Normalizer.normalize(v.toLowerCase(), Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return n.replaceAll("\\bd\\.?c\\.?$", "").replaceAll("[^a-z0-9]+", " ").trim();
    }

    static boolean sameCity(String a, String b) {
        String x = norm(a), y = norm(b);
        return !x.isEmpty() && !y.isEmpty() && (x.equals(y) || x.startsWith(y + " ") || y.startsWith(x + " "));
    }

    static Object plain(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        if (e.isJsonObject()) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) m.put(x.getKey(), plain(x.getValue()));
            return m;
        }
        if (e.isJsonArray()) {
            List<Object> l = new ArrayList<>();
            for (JsonElement x : e.getAsJsonArray()) l.add(plain(x));
            return l;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) return p.getAsBoolean();
        if (p.isNumber()) { double v = p.getAsDouble(); return v == Math.rint(v) ? (Object) (long) v : (Object) v; }
        return p.getAsString();
    }

    static Upload multipart(Req r) {
        String ct = r.headers.getFirst("Content-Type");
        if (ct == null || !ct.contains("boundary=")) throw err(400, "Se esperaba multipart/form-data");
        String boundary = ct.substring(ct.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
        byte[] b = r.body;
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        Upload first = null;
        int pos = indexOf(b, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < b.length && b[start] == '-' && b[start + 1] == '-') break;
            int hdrEnd = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int end = hdrEnd < 0 ? -1 : indexOf(b, next, hdrEnd + 4);
            if (end < 0) break;
            String hdrs = new String(b, start, hdrEnd - start, StandardCharsets.UTF_8);
            Upload up = new Upload(header(hdrs, "name"), header(hdrs, "filename"),
                    headerLine(hdrs, "content-type:"), Arrays.copyOfRange(b, hdrEnd + 4, end));
            if (up.filename() != null) return up;
            if (first == null) first = up;
            pos = end + 2;
        }
        if (first == null || first.data().length == 0) throw err(400, "Falta el archivo");
        return first;
    }

    private static String header(String hdrs, String attr) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?:^|[;\\s])" + attr + "=\"([^\"]*)\"").matcher(hdrs);
        return m.find() ? m.group(1) : null;
    }

    private static String headerLine(String hdrs, String name) {
        for (String line : hdrs.split("\r\n"))
            if (line.toLowerCase().startsWith(name)) return line.substring(name.length()).trim();
        return null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int k = Math.max(0, from); k <= hay.length - needle.length; k++) {
            for (int j = 0; j < needle.length; j++) if (hay[k + j] != needle[j]) continue outer;
            return k;
        }
        return -1;
    }
}
