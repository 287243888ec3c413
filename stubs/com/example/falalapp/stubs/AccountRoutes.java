/*
 * Stand-in for the Falalá app backend (accounts, app sessions, product metrics, Nequi payments and
 * invoicing), used by tests and the local start. In-memory only; not the real service.
 */
package com.example.falalapp.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.example.falalapp.stubs.BackendServer.*;

final class AccountRoutes {
    private static final Pattern EMAIL = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");
    private static final List<String> FISCAL_REQUIRED = List.of("numeroDocumento", "nombre", "email");

    private AccountRoutes() {}

    static void register(BackendServer s) {
        s.route("POST", "api/usuarios/registro", r -> {
            JsonObject b = r.json();
            String nombre = str(b, "nombre", "name"), email = str(b, "email"), password = s(b, "password");
            if (email == null || !EMAIL.matcher(email).matches()) throw err(400, "Correo inválido");
            if (password == null || password.length() < 6) throw err(400, "La contraseña debe tener al menos 6 caracteres");
            if (s.findUserByEmail(email) != null) throw err(409, "Ya existe una cuenta con ese correo");
            JsonObject u = newUser(s, nombre == null ? email.substring(0, email.indexOf('@')) : nombre, email, "email");
            s.setPassword(u, password);
            return Resp.json(201, s.authResponse(u));
        });
        s.route("POST", "api/usuarios/login", r -> {
            JsonObject b = r.json();
            JsonObject u = s.findUserByEmail(str(b, "email"));
            if (u == null || !s.checkPassword(u, s(b, "password"))) throw err(401, "Correo o contraseña incorrectos");
            return s.authResponse(u);
        });
        s.route("POST", "api/usuarios/google", r -> {
            String tok = str(r.json(), "idToken", "token", "credential");
            if (tok == null) throw err(400, "Falta idToken");
            String email = null, name = null;
            String[] parts = tok.split("\\.");
            if (parts.length == 3) {
                try {
                    JsonObject p = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]),
                            StandardCharsets.UTF_8)).getAsJsonObject();
                    email = s(p, "email");
                    name = s(p, "name");
                } catch (RuntimeException ignored) { }
            }
            if (email == null) {
                Matcher m = EMAIL.matcher(tok);
                if (m.find()) email = m.group();
            }
            if (email == null) email = "google-" + sha256Hex(tok).substring(0, 12) + "@google.invalid";
            JsonObject u = s.findUserByEmail(email);
            if (u == null) u = newUser(s, name == null ? email.substring(0, email.indexOf('@')) : name, email, "google");
            return s.authResponse(u);
        });
        s.route("GET", "api/usuarios/me", r -> userView(r.user()));
        s.route("PUT", "api/usuarios/fcm-token", r -> {
            JsonObject u = r.user();
            String token = str(r.json(), "token", "fcmToken");
            if (token == null) throw err(400, "Falta el token FCM");
            for (JsonObject other : s.t("usuarios").values()) arr(other, "fcmTokens").remove(new com.google.gson.JsonPrimitive(token));
            arr(u, "fcmTokens").add(token);
            s.record("fcm-token", obj("userId", s(u, "id"), "token", token));
            return obj("ok", true, "tokens", arr(u, "fcmTokens").size());
        });

        s.route("POST", "api/app/session/start", r -> {
            JsonObject b = r.json();
            String sessionId = str(b, "sessionId");
            if (sessionId == null) throw err(400, "Falta sessionId");
            long ms = s.nowMs();
            JsonObject ses = obj("id", "s" + s.nextId("sesiones"), "sessionId", sessionId,
                    "plataforma", str(b, "plataforma"), "userId", str(b, "userId"), "startedAt", isoAt(ms),
                    "fecha", isoAt(ms).substring(0, 10), "durationSec", 0, "videosVistos", 0, "preguntasIa", 0,
                    "cardViews", 0, "contactos", 0, "heartbeats", 0);
            s.t("sesiones").put(s(ses, "id"), ses);
            JsonObject rec = b.deepCopy();
            rec.addProperty("id", s(ses, "id"));
            s.record("session-start", rec);
            return obj("id", s(ses, "id"), "ok", true);
        });
        s.route("POST", "api/app/session/heartbeat", r -> {
            JsonObject b = r.json();
            JsonObject ses = s.t("sesiones").get(String.valueOf(str(b, "id")));
            if (ses == null) throw err(404, "Sesión no encontrada");
            for (String k : List.of("durationSec", "videosVistos", "preguntasIa", "cardViews", "contactos"))
                if (b.has(k)) ses.add(k, num(Math.max(d(ses, k), d(b, k))));
            inc(ses, "heartbeats", 1);
            ses.addProperty("lastHeartbeat", s.now());
            s.record("heartbeat", b);
            return obj("ok", true, "id", s(ses, "id"));
        });
        s.route("GET", "api/app/metricas/producto", r -> {
            JsonObject u = r.user();
            if (!"admin".equals(s(u, "rol"))) throw err(401, "Solo administradores pueden ver estas métricas");
            return metricasProducto(s, r.q("desde"), r.q("hasta"));
        });

        s.route("POST", "api/pagos/nequi/lugar/crear-pago", r -> {
            JsonObject u = r.user(), b = r.json();
            JsonObject l = s.lugarOr404(String.valueOf(i(b, "lugarId")));
            if (!s(u, "id").equals(s(l, "ownerId"))) throw err(403, "Solo el dueño puede recargar esta tarjeta");
            return crearPago(s, u, b, "recarga_pauta", i(l, "id"));
        });
        s.route("POST", "api/pagos/nequi/gold/crear-pago", r -> {
            JsonObject u = r.user();
            if ("gold".equals(s(u, "plan"))) throw err(409, "Tu plan Gold ya está activo");
            return crearPago(s, u, r.json(), "gold", null);
        });
        s.route("GET", "api/pagos/nequi/estado", r -> {
            JsonObject p = ownPago(s, r.user(), r.q("messageId"));
            return obj("estado", s(p, "estado"), "monto", d(p, "monto"), "messageId", s(p, "message_id"), "tipo", s(p, "tipo"));
        });
        s.route("GET", "api/pagos/nequi/mis-pagos", r -> {
            String uid = s(r.user(), "id");
            List<JsonObject> mine = new ArrayList<>();
            for (JsonObject p : s.t("pagos").values()) if (uid.equals(s(p, "userId"))) mine.add(0, p);
            int limit = Math.max(1, r.qi("limit", 20)), page = Math.max(1, r.qi("page", 1));
            JsonArray data = new JsonArray();
            mine.stream().skip((long) (page - 1) * limit).limit(limit).forEach(p -> {
                JsonObject v = p.deepCopy();
                v.remove("userId");
                v.remove("telefono");
                data.add(v);
            });
            return obj("data", data, "total", mine.size(), "page", page, "limit", limit);
        });
        s.route("POST", "api/pagos/nequi/mis-pagos/{messageId}/cancelar", r -> {
            JsonObject p = ownPago(s, r.user(), r.p("messageId"));
            if (!"pendiente".equals(s(p, "estado"))) throw err(409, "Solo se puede cancelar un pago pendiente");
            p.addProperty("estado", "cancelado");
            return obj("ok", true, "estado", "cancelado", "messageId", s(p, "message_id"));
        });
        s.route("POST", "api/pagos/nequi/mis-pagos/{messageId}/reversar", r -> {
            JsonObject u = r.user(), p = ownPago(s, u, r.p("messageId"));
            if (!"aprobado".equals(s(p, "estado"))) throw err(409, "Solo se puede reversar un pago aprobado");
            if ("recarga_pauta".equals(s(p, "tipo"))) {
                JsonObject l = s.t("lugares").get(s(p, "lugar_id"));
                if (l != null) {
                    if (d(l, "saldo_pauta") < d(p, "monto")) throw err(409, "El saldo de esta recarga ya fue consumido");
                    inc(l, "saldo_pauta", -d(p, "monto"));
                    inc(l, "presupuesto_total", -d(p, "monto"));
                    if (d(l, "saldo_pauta") <= 0) l.addProperty("pautado", false);
                }
            } else if ("gold".equals(s(p, "tipo"))) {
                u.addProperty("plan", "free");
            }
            p.addProperty("estado", "reversado");
            for (JsonObject f : s.t("facturas").values())
                if (s(p, "message_id").equals(s(f, "referencia"))) f.addProperty("estado", "anulada");
            return obj("ok", true, "estado", "reversado", "messageId", s(p, "message_id"));
        });

        s.route("GET", "api/facturacion/datos", r -> {
            JsonObject datos = s.t("datosFiscales").get(s(r.user(), "id"));
            JsonObject out = datos == null ? new JsonObject() : datos.deepCopy();
            out.remove("userId");
            out.addProperty("completo", datos != null);
            return out;
        });
        s.route("POST", "api/facturacion/datos", r -> {
            JsonObject u = r.user(), b = r.json();
            JsonObject datos = obj("userId", s(u, "id"));
            for (Map.Entry<String, JsonElement> e : b.entrySet())
                if (e.getValue().isJsonPrimitive()) datos.addProperty(e.getKey(), e.getValue().getAsString().trim());
            if (!datos.has("nombre") && datos.has("razonSocial")) datos.addProperty("nombre", s(datos, "razonSocial"));
            if (!datos.has("numeroDocumento") && datos.has("nit")) datos.addProperty("numeroDocumento", s(datos, "nit"));
            for (String k : FISCAL_REQUIRED) if (str(datos, k) == null) throw err(400, "Falta el campo " + k);
            s.t("datosFiscales").put(s(u, "id"), datos);
            for (JsonObject f : s.t("facturas").values())
                if (s(u, "id").equals(s(f, "userId")) && "pendiente_datos".equals(s(f, "estado"))) emitir(s, f);
            JsonObject out = datos.deepCopy();
            out.remove("userId");
            return obj("ok", true, "datos", out);
        });
        s.route("GET", "api/facturacion/mis-facturas", r -> {
            String uid = s(r.user(), "id");
            JsonArray out = new JsonArray();
            for (JsonObject f : s.t("facturas").values()) if (uid.equals(s(f, "userId"))) out.add(f);
            return out;
        });
    }

    private static JsonObject newUser(BackendServer s, String nombre, String email, String proveedor) {
        JsonObject u = obj("id", "u" + s.nextId("usuarios"), "nombre", nombre, "email", email.trim().toLowerCase(),
                "plan", "free", "rol", "usuario", "proveedor", proveedor, "createdAt", s.now());
        s.t("usuarios").put(s(u, "id"), u);
        return u;
    }

    private static String sha256Hex(String v) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(v.getBytes(StandardCharsets.UTF_8)))
                sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject crearPago(BackendServer s, JsonObject u, JsonObject b, String tipo, Integer lugarId) {
        int monto = i(b, "monto");
        String tel = String.valueOf(str(b, "telefono")).replaceAll("[\\s-]", "");
        if (monto <= 0) throw err(400, "El monto debe ser mayor a cero");
        if (!tel.matches("3\\d{9}")) throw err(400, "Número Nequi inválido: debe tener 10 dígitos y empezar por 3");
        String messageId = "nq-" + s.randomHex(8);
        JsonObject p = obj("message_id", messageId, "transaction_id", "TX" + s.nextId("pagos"), "tipo", tipo,
                "monto", monto, "estado", "pendiente", "created_at", s.now(), "userId", s(u, "id"), "telefono", tel);
        if (lugarId != null) p.addProperty("lugar_id", lugarId);
        s.t("pagos").put(messageId, p);
        return obj("messageId", messageId);
    }

    private static JsonObject ownPago(BackendServer s, JsonObject u, String messageId) {
        JsonObject p = messageId == null ? null : s.t("pagos").get(messageId);
        if (p == null || !s(u, "id").equals(s(p, "userId"))) throw err(404, "Pago no encontrado");
        return p;
    }

    static boolean approve(BackendServer s, String messageId) {
        JsonObject p = s.t("pagos").get(messageId);
        if (p == null || !"pendiente".equals(s(p, "estado"))) return false;
        JsonObject u = s.t("usuarios").get(s(p, "userId"));
        p.addProperty("estado", "aprobado");
        p.addProperty("acreditado_at", s.now());
        if ("gold".equals(s(p, "tipo")) && u != null) {
            u.addProperty("plan", "gold");
        } else if ("recarga_pauta".equals(s(p, "tipo"))) {
            JsonObject l = s.t("lugares").get(s(p, "lugar_id"));
            if (l != null) {
                inc(l, "saldo_pauta", d(p, "monto"));
                inc(l, "presupuesto_total", d(p, "monto"));
            }
        }
        int monto = i(p, "monto"), base = (int) Math.round(monto / 1.19);
        JsonObject f = obj("id", s.nextId("facturas"), "tipo", s(p, "tipo"),
                "concepto", "gold".equals(s(p, "tipo")) ? "Suscripción Falalá Gold" : "Recarga de pauta tarjeta " + s(p, "lugar_id"),
                "referencia", messageId, "baseGravable", base, "iva", monto - base, "monto", monto,
                "estado", "pendiente_datos", "createdAt", s.now(), "userId", s(p, "userId"));
        s.t("facturas").put(s(f, "id"), f);
        if (u != null && s.t("datosFiscales").containsKey(s(u, "id"))) emitir(s, f);
        return true;
    }

    private static void emitir(BackendServer s, JsonObject f) {
        f.addProperty("estado", "emitida");
        f.addProperty("numeroFactus", "FAL-" + (1000 + i(f, "id")));
        f.addProperty("cufe", s.randomHex(24));
        f.addProperty("pdfUrl", "https://facturas.falala.example/" + s(f, "numeroFactus") + ".pdf");
    }

    private static JsonObject metricasProducto(BackendServer s, String desdeQ, String hastaQ) {
        LocalDate hasta, desde;
        try {
            hasta = hastaQ == null ? LocalDate.now(ZoneOffset.UTC) : LocalDate.parse(hastaQ.substring(0, 10));
            desde = desdeQ == null ? hasta.minusDays(29) : LocalDate.parse(desdeQ.substring(0, 10));
        } catch (RuntimeException e) {
            throw err(400, "Fechas inválidas, usa AAAA-MM-DD");
        }
        if (desde.isAfter(hasta) || desde.plusDays(366).isBefore(hasta)) throw err(400, "Rango de fechas inválido");
        String from = desde.toString(), to = hasta.toString(), mauFrom = hasta.minusDays(29).toString();
        Map<String, Set<String>> activosPorDia = new HashMap<>();
        Map<String, JsonObject> dias = new HashMap<>();
        Set<String> dispositivos = new HashSet<>(), mau = new HashSet<>();
        JsonObject tot = new JsonObject();
        int sesiones = 0;
        for (JsonObject ses : s.t("sesiones").values()) {
            String fecha = s(ses, "fecha"), actor = str(ses, "userId", "sessionId");
            if (fecha.compareTo(mauFrom) >= 0 && fecha.compareTo(to) <= 0) mau.add(actor);
            if (fecha.compareTo(from) < 0 || fecha.compareTo(to) > 0) continue;
            sesiones++;
            dispositivos.add(actor);
            activosPorDia.computeIfAbsent(fecha, k -> new HashSet<>()).add(actor);
            JsonObject dia = dias.computeIfAbsent(fecha, k -> new JsonObject());
            inc(dia, "sesiones", 1);
            for (String[] k : new String[][]{{"durationSec", "duracion"}, {"preguntasIa", "preguntas"},
                    {"videosVistos", "videos"}, {"contactos", "contactos"}, {"cardViews", "card_views"}}) {
                inc(dia, k[1], d(ses, k[0]));
                inc(tot, k[1], d(ses, k[0]));
            }
        }
        JsonArray historial = new JsonArray();
        double dauSum = 0;
        long nDias = 0;
        for (LocalDate day = desde; !day.isAfter(hasta); day = day.plusDays(1), nDias++) {
            JsonObject dia = dias.getOrDefault(day.toString(), new JsonObject());
            int activos = activosPorDia.getOrDefault(day.toString(), Set.of()).size();
            dauSum += activos;
            historial.add(obj("fecha", day.toString(), "sesiones", i(dia, "sesiones"), "usuarios_activos", activos,
                    "preguntas", i(dia, "preguntas"), "videos", i(dia, "videos"), "contactos", i(dia, "contactos"),
                    "duracion_promedio_seg", i(dia, "sesiones") == 0 ? 0 : i(dia, "duracion") / i(dia, "sesiones")));
        }
        long registrados = s.t("usuarios").values().stream()
                .filter(u -> s(u, "createdAt") == null || s(u, "createdAt").substring(0, 10).compareTo(to) <= 0).count();
        JsonObject resumen = obj("dispositivos", dispositivos.size(), "usuarios_registrados", registrados,
                "dau_promedio", round2(dauSum / Math.max(1, nDias)), "mau", mau.size(), "sesiones", sesiones,
                "tiempo_total_seg", (long) d(tot, "duracion"),
                "duracion_promedio_seg", sesiones == 0 ? 0 : (int) (d(tot, "duracion") / sesiones),
                "preguntas_totales", i(tot, "preguntas"),
                "preguntas_por_sesion", sesiones == 0 ? 0.0 : round2(d(tot, "preguntas") / sesiones),
                "videos_totales", i(tot, "videos"),
                "videos_por_sesion", sesiones == 0 ? 0.0 : round2(d(tot, "videos") / sesiones),
                "contactos_totales", i(tot, "contactos"), "card_views_totales", i(tot, "card_views"));
        return obj("periodo", obj("desde", from, "hasta", to), "resumen", resumen, "historial", historial);
    }
}
