/*
 * Stand-in for the Falalá app backend (forum, courses, communities, alliances, promo banner, the
 * Falali assistant and owner/parent chat), used by tests and the local start. In-memory only; not
 * the real service.
 */
package com.example.falalapp.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.example.falalapp.stubs.BackendServer.*;

/**
 * Registers HTTP handlers on the given server for forum questions and answers, course listing and
 * per-user course progress, communities, alliances with coupon redemption, a promotional banner, a
 * place-recommending assistant, and chat between a parent and a place's owner. Every handler reads
 * and writes rows held in the server's named tables, so a row created by one route, such as a
 * question, a conversation or a message, is what later routes look up and return. The chat routes
 * keep one conversation per parent and place and store all messages in a single table. Fetching a
 * conversation's messages marks the other side's messages as read, so unread counts drop only
 * after those messages have been fetched.
 */
final class CommunityRoutes {
    private static final int FORO_PAGE = 10;

    private CommunityRoutes() {}

    static void register(BackendServer s) {
        s.route("GET", "api/foro/preguntas", r -> {
            String cat = r.q("categoria"), q = r.q("q");
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject p : s.t("preguntas").values()) {
                if (!"publicada".equals(s(p, "estado"))) continue;
                if (cat != null && !norm(cat).equals(norm(s(p, "categoria")))) continue;
                if (q != null && !norm(s(p, "texto")).contains(norm(q))) continue;
                list.add(0, p);
            }
            int page = Math.max(1, r.qi("page", 1));
            JsonArray items = new JsonArray();
            list.stream().skip((long) (page - 1) * FORO_PAGE).limit(FORO_PAGE).forEach(p -> items.add(preguntaView(s, p)));
            return obj("items", items, "total", list.size(), "page", page, "pages", (list.size() + FORO_PAGE - 1) / FORO_PAGE);
        });
        s.route("POST", "api/foro/preguntas", r -> {
            JsonObject u = r.user(), b = r.json();
            String texto = str(b, "texto");
            if (texto == null || texto.length() < 10) throw err(400, "La pregunta debe tener al menos 10 caracteres");
            JsonObject p = obj("id", s.nextId("preguntas"), "autorId", s(u, "id"), "autorNombre", s(u, "nombre"),
                    "texto", texto, "categoria", str(b, "categoria") == null ? "general" : str(b, "categoria").toLowerCase(),
                    "ciudad", str(b, "ciudad"), "estado", "publicada", "createdAt", s.now());
            s.t("preguntas").put(s(p, "id"), p);
            return Resp.json(201, preguntaView(s, p));
        });
        s.route("POST", "api/foro/preguntas/{id}/respuestas", r -> {
            JsonObject u = r.user(), p = s.t("preguntas").get(String.valueOf(r.pi("id")));
            if (p == null) throw err(404, "Pregunta no encontrada");
            String texto = str(r.json(), "texto");
            if (texto == null) throw err(400, "La respuesta está vacía");
            JsonObject a = obj("id", s.nextId("respuestas"), "preguntaId", i(p, "id"), "autorId", s(u, "id"),
                    "autorNombre", s(u, "nombre"), "texto", texto, "utiles", 0, "estado", "publicada", "createdAt", s.now());
            s.t("respuestas").put(s(a, "id"), a);
            return Resp.json(201, a);
        });

        s.route("GET", "api/cursos", r -> {
            String cat = r.q("categoria"), tipo = r.q("tipo");
            JsonArray out = new JsonArray();
            for (JsonObject c : s.t("cursos").values())
                if ((cat == null || norm(cat).equals(norm(s(c, "categoria")))) && (tipo == null || tipo.equalsIgnoreCase(s(c, "tipo"))))
                    out.add(c);
            return out;
        });
        s.route("POST", "api/cursos/{id}/vista", r -> {
            JsonObject c = s.t("cursos").get(r.p("id"));
            if (c == null) throw err(404, "Curso no encontrado");
            JsonObject b = r.json();
            String userKey = str(b, "userKey", "userId", "sessionId");
            if (userKey == null) throw err(400, "Falta userKey");
            int progreso = Math.max(0, Math.min(100, i(b, "progreso")));
            JsonObject prog = s.t("cursoProgreso").computeIfAbsent(s(c, "id") + "|" + userKey,
                    k -> obj("cursoId", i(c, "id"), "userKey", userKey, "progreso", 0, "vistas", 0));
            prog.addProperty("progreso", Math.max(i(prog, "progreso"), progreso));
            prog.addProperty("capituloActual", i(b, "capituloActual"));
            prog.addProperty("completado", b(prog, "completado") || b(b, "completado") || progreso >= 100);
            inc(prog, "vistas", 1);
            prog.addProperty("updatedAt", s.now());
            JsonObject rec = b.deepCopy();
            rec.addProperty("cursoId", i(c, "id"));
            s.record("curso-vista", rec);
            return obj("ok", true, "cursoId", i(c, "id"), "progreso", i(prog, "progreso"), "completado", b(prog, "completado"));
        });
        s.route("GET", "api/comunidades", r -> {
            String cat = r.q("categoria");
            JsonArray out = new JsonArray();
            for (JsonObject c : s.t("comunidades").values())
                if (cat == null || norm(cat).equals(norm(s(c, "categoria")))) out.add(c);
            return out;
        });
        s.route("GET", "api/alianzas", r -> {
            JsonArray out = new JsonArray();
            for (JsonObject a : s.t("alianzas").values()) if ("activa".equals(s(a, "estado"))) out.add(a);
            return out;
        });
        s.route("POST", "api/alianzas/{id}/canje", r -> {
            JsonObject u = r.user(), a = s.t("alianzas").get(String.valueOf(r.pi("id")));
            if (a == null || !"activa".equals(s(a, "estado"))) throw err(404, "Alianza no disponible");
            if (s(a, "fechaFin") != null && s(a, "fechaFin").compareTo(today()) < 0) throw err(410, "La alianza ya terminó");
            long now = s.nowMs();
            JsonObject c = obj("id", s.nextId("canjes"), "alianzaId", i(a, "id"), "usuarioId", s(u, "id"),
                    "codigo", "FAL-" + s.randomHex(4).toUpperCase(), "cupon", s(a, "cupon"),
                    "descuentoPct", a.get("descuentoPct"), "lugarNombre", s(a, "lugarNombre"), "estado", "generado",
                    "createdAt", isoAt(now), "expiraAt", isoAt(now + 24L * 3600 * 1000));
            c.addProperty("qrData", "falala://canje/" + s(c, "codigo"));
            s.t("canjes").put(s(c, "id"), c);
            s.record("canje", c);
            return c;
        });
        s.route("GET", "api/banner-promocional", r -> {
            JsonObject u = r.user(), banner = s.t("banners").get("1");
            JsonObject out = banner.deepCopy();
            out.remove("id");
            String solo = s(banner, "soloPlan");
            if (solo != null && !solo.equals(s(u, "plan") == null ? "free" : s(u, "plan"))) out.addProperty("activo", false);
            out.remove("soloPlan");
            return out;
        });

        s.route("POST", "api/chat/mensaje", r -> asistente(s, r.json()));

        s.route("GET", "api/chat/conversaciones", r -> listar(s, r.user(), false));
        s.route("GET", "api/chat/dueno/conversaciones", r -> listar(s, r.user(), true));
        s.route("POST", "api/chat/iniciar", r -> {
            JsonObject u = r.user(), b = r.json();
            JsonObject l = s.lugarOr404(String.valueOf(i(b, "lugarId")));
            String texto = str(b, "texto");
            if (texto == null) throw err(400, "El mensaje está vacío");
            if (s(l, "ownerId") == null) throw err(409, "Este lugar no tiene dueño");
            if (s(u, "id").equals(s(l, "ownerId"))) throw err(400, "No puedes escribirle a tu propia tarjeta");
            JsonObject c = buscar(s, u, i(l, "id"));
            if (c == null) {
                c = obj("id", "cv" + s.nextId("conversaciones"), "lugarId", i(l, "id"), "parentUserId", s(u, "id"),
                        "parentNombre", s(u, "nombre"), "ownerUserId", s(l, "ownerId"), "estado", "activa", "createdAt", s.now());
                s.t("conversaciones").put(s(c, "id"), c);
                s.bump(l, "chats", 1);
            }
            c.addProperty("estado", "activa");
            JsonObject m = mensaje(s, c, texto, false);
            return obj("conversacion", convView(s, c, false), "mensaje", m);
        });
        s.route("GET", "api/chat/buscar", r -> {
            JsonObject u = r.user();
            JsonObject c = buscar(s, u, r.qi("lugarId", -1));
            if (c == null) return obj("conversacion", null, "mensajes", new JsonArray());
            return obj("conversacion", convView(s, c, false), "mensajes", mensajes(s, c, null, false));
        });
        s.route("GET", "api/chat/no-leidos", r -> {
            JsonObject u = r.user();
            int parent = 0, dueno = 0;
            for (JsonObject c : s.t("conversaciones").values()) {
                if (s(u, "id").equals(s(c, "parentUserId"))) parent += noLeidos(s, c, false);
                if (s(u, "id").equals(s(c, "ownerUserId")) && !"archivada".equals(s(c, "estado"))) dueno += noLeidos(s, c, true);
            }
            return obj("total", parent + dueno, "noLeidos", parent + dueno, "parent", parent, "dueno", dueno);
        });
        for (boolean soyDueno : new boolean[]{false, true}) {
            String base = soyDueno ? "api/chat/dueno/{id}" : "api/chat/{id}";
            s.route("GET", base + "/mensajes", r -> {
                JsonObject c = conv(s, r, soyDueno);
                return obj("conversacion", convView(s, c, soyDueno), "mensajes", mensajes(s, c, r.q("desde"), soyDueno));
            });
            s.route("POST", base + (soyDueno ? "/responder" : "/mensaje"), r -> {
                JsonObject c = conv(s, r, soyDueno);
                String texto = str(r.json(), "texto");
                if (texto == null) throw err(400, "El mensaje está vacío");
                if (!soyDueno) c.addProperty("estado", "activa");
                return Resp.json(201, mensaje(s, c, texto, soyDueno));
            });
        }
        s.route("DELETE", "api/chat/dueno/{id}", r -> {
            JsonObject c = conv(s, r, true);
            c.addProperty("estado", "archivada");
            return obj("ok", true, "id", s(c, "id"), "estado", "archivada");
        });
    }

    private static JsonObject preguntaView(BackendServer s, JsonObject p) {
        JsonObject v = p.deepCopy();
        JsonArray answers = new JsonArray();
        for (JsonObject a : s.t("respuestas").values())
            if (i(a, "preguntaId") == i(p, "id") && "publicada".equals(s(a, "estado"))) answers.add(a);
        v.addProperty("respuestasCount", answers.size());
        v.add("respuestas", answers);
        return v;
    }

    private static JsonObject asistente(BackendServer s, JsonObject b) {
        String mensaje = str(b, "mensaje"), accion = str(b, "accionId"), ciudad = str(b, "ciudad");
        if (mensaje == null && accion == null) throw err(400, "El mensaje está vacío");
        String categoria = accion != null && accion.startsWith("cat:") ? accion.substring(4) : null;
        List<String> words = LugarRoutes.words(mensaje == null ? "" : mensaje);
        List<JsonObject> pool = new ArrayList<>();
        for (JsonObject l : s.t("lugares").values())
            if (LugarRoutes.activo(l) && (ciudad == null || sameCity(LugarRoutes.ciudadDe(l), ciudad))) pool.add(l);
        Map<JsonObject, Integer> scores = new LinkedHashMap<>();
        for (JsonObject l : pool) {
            int sc = categoria != null ? (LugarRoutes.contains(arr(l, "categorias"), categoria) ? 10 : 0) : LugarRoutes.textScore(l, words);
            if (sc > 0) scores.put(l, sc);
        }
        Double lat = b.has("lat") ? d(b, "lat") : null, lng = b.has("lng") ? d(b, "lng") : null;
        List<JsonObject> hits = new ArrayList<>(scores.keySet());
        hits.sort(Comparator.comparingInt((JsonObject l) -> -scores.get(l)).thenComparingDouble(l -> distance(l, lat, lng)));
        String donde = ciudad == null ? "" : " en " + ciudad;
        String pedido = categoria != null ? categoria : mensaje;
        JsonArray mensajes = new JsonArray();
        JsonObject resp = new JsonObject();
        if (!hits.isEmpty()) {
            JsonObject best = hits.get(0);
            mensajes.add("Encontré " + hits.size() + (hits.size() == 1 ? " opción" : " opciones") + donde + " para \"" + pedido + "\".");
            String desc = s(best, "descripcion_corta");
            mensajes.add("Te recomiendo " + s(best, "nombre") + (desc == null ? "." : ": " + desc));
            if (hits.size() > 1) {
                List<String> otros = new ArrayList<>();
                for (JsonObject l : hits.subList(1, Math.min(4, hits.size()))) otros.add(s(l, "nombre"));
                mensajes.add("También te pueden gustar: " + String.join(", ", otros) + ".");
            }
            resp.addProperty("accion", "mostrar_lugar");
            resp.add("lugar", s.lugarView(best));
        } else {
            mensajes.add("No encontré lugares" + donde + " para \"" + pedido + "\".");
            JsonArray cats = new JsonArray();
            List<String> seen = new ArrayList<>();
            for (JsonObject l : pool)
                for (JsonElement c : arr(l, "categorias"))
                    if (!seen.contains(norm(c.getAsString()))) {
                        seen.add(norm(c.getAsString()));
                        cats.add(obj("id", "cat_" + norm(c.getAsString()).replace(' ', '_'), "nombre", c.getAsString(),
                                "accionId", "cat:" + c.getAsString()));
                    }
            mensajes.add(cats.isEmpty() ? "Todavía no tenemos lugares registrados" + donde + "." : "Puedes explorar estas categorías" + donde + ":");
            resp.addProperty("accion", cats.isEmpty() ? "sin_resultados" : "elegir_categoria");
            resp.add("categorias", cats);
        }
        resp.add("mensajes", mensajes);
        s.record("chat-mensaje", obj("sessionId", str(b, "sessionId"), "mensaje", mensaje, "accionId", accion,
                "ciudad", ciudad, "lugarId", hits.isEmpty() ? null : i(hits.get(0), "id")));
        return resp;
    }

    private static double distance(JsonObject l, Double lat, Double lng) {
        JsonObject u = l.has("ubicacion") ? l.getAsJsonObject("ubicacion") : null;
        if (lat == null || lng == null || u == null || str(u, "lat") == null || str(u, "lng") == null) return 0;
        try {
            return Math.hypot(Double.parseDouble(s(u, "lat")) - lat, Double.parseDouble(s(u, "lng")) - lng);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static JsonObject buscar(BackendServer s, JsonObject u, int lugarId) {
        for (JsonObject c : s.t("conversaciones").values())
            if (i(c, "lugarId") == lugarId && s(u, "id").equals(s(c, "parentUserId"))) return c;
        return null;
    }

    private static JsonObject conv(BackendServer s, Req r, boolean soyDueno) {
        JsonObject u = r.user(), c = s.t("conversaciones").get(r.p("id"));
        if (c == null) throw err(404, "Conversación no encontrada");
        if (!s(u, "id").equals(s(c, soyDueno ? "ownerUserId" : "parentUserId"))) throw err(403, "No participas en esta conversación");
        return c;
    }

    private static JsonArray listar(BackendServer s, JsonObject u, boolean soyDueno) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject c : s.t("conversaciones").values()) {
            if (!s(u, "id").equals(s(c, soyDueno ? "ownerUserId" : "parentUserId"))) continue;
            if (soyDueno && "archivada".equals(s(c, "estado"))) continue;
            list.add(convView(s, c, soyDueno));
        }
        list.sort(Comparator.comparing((JsonObject c) -> String.valueOf(s(c, "ultimoMensajeAt"))).reversed());
        JsonArray out = new JsonArray();
        list.forEach(out::add);
        return out;
    }

    private static JsonObject convView(BackendServer s, JsonObject c, boolean soyDueno) {
        JsonObject l = s.t("lugares").get(s(c, "lugarId"));
        JsonObject owner = s.t("usuarios").get(s(c, "ownerUserId"));
        JsonObject v = c.deepCopy();
        v.addProperty("lugarNombre", l == null ? null : s(l, "nombre"));
        v.addProperty("lugarSlug", l == null ? null : s(l, "slug"));
        v.addProperty("lugarPortada", l == null || !l.has("imagenes") ? null : s(l.getAsJsonObject("imagenes"), "portada"));
        v.addProperty("ownerNombre", owner == null ? null : s(owner, "nombre"));
        v.addProperty("noLeidos", noLeidos(s, c, soyDueno));
        v.addProperty("soyDueno", soyDueno);
        return v;
    }

    private static int noLeidos(BackendServer s, JsonObject c, boolean soyDueno) {
        int n = 0;
        for (JsonObject m : s.t("mensajes").values())
            if (s(c, "id").equals(s(m, "conversacionId")) && b(m, "deDueno") != soyDueno && !b(m, "leido")) n++;
        return n;
    }

    private static JsonArray mensajes(BackendServer s, JsonObject c, String desde, boolean soyDueno) {
        JsonArray out = new JsonArray();
        for (JsonObject m : s.t("mensajes").values()) {
            if (!s(c, "id").equals(s(m, "conversacionId"))) continue;
            if (desde != null && s(m, "createdAt").compareTo(desde) <= 0) continue;
            out.add(m.deepCopy());
            if (b(m, "deDueno") != soyDueno) m.addProperty("leido", true);
        }
        return out;
    }

    private static JsonObject mensaje(BackendServer s, JsonObject c, String texto, boolean deDueno) {
        if (texto.length() > 2000) throw err(400, "El mensaje es demasiado largo");
        JsonObject m = obj("id", "m" + s.nextId("mensajes"), "conversacionId", s(c, "id"), "texto", texto,
                "createdAt", s.now(), "deDueno", deDueno, "leido", false);
        s.t("mensajes").put(s(m, "id"), m);
        c.addProperty("ultimoMensajeAt", s(m, "createdAt"));
        c.addProperty("ultimoTexto", texto);
        return m;
    }
}
