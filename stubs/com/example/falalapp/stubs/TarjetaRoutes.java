/*
 * Stand-in for the Falalá app backend (owners' digital cards: CRUD, media uploads, ad metrics and
 * budget, card transfers), used by tests and the local start. In-memory only; not the real service.
 */
package com.example.falalapp.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.example.falalapp.stubs.BackendServer.*;

final class TarjetaRoutes {
    private static final Set<String> ESTADOS = Set.of("activo", "pausado", "borrador");
    private static final List<String> COPY_KEYS = List.of("nombre", "tipo", "descripcion_larga", "genero_dirigido",
            "categorias", "etiquetas", "actividades", "servicios", "intereses", "instalaciones", "horarios",
            "ubicacion", "seguridad", "comodidades_padres", "reservas", "imagenes", "videos");

    private TarjetaRoutes() {}

    static void register(BackendServer s) {
        s.route("GET", "api/lugares/mios", r -> {
            String uid = s(r.user(), "id");
            JsonArray out = new JsonArray();
            for (JsonObject l : s.t("lugares").values()) if (uid.equals(s(l, "ownerId"))) out.add(tarjetaView(s, l));
            return out;
        });
        s.route("POST", "api/lugares/mios", r -> {
            JsonObject u = r.user(), b = r.json();
            if (str(b, "nombre") == null) throw err(400, "El nombre es obligatorio");
            int id = s.nextId("lugares");
            JsonObject l = obj("id", id, "tipo", "lugar", "estado", "activo", "ownerId", s(u, "id"),
                    "pautado", false, "saldo_pauta", 0, "gastado_pauta", 0, "presupuesto_total", 0,
                    "valor_por_contacto", 0, "presupuesto_diario", 0, "createdAt", s.now());
            apply(l, b);
            l.addProperty("slug", uniqueSlug(s, str(b, "nombre"), id));
            l.addProperty("updatedAt", s(l, "createdAt"));
            s.recomputeRating(l);
            s.t("lugares").put(String.valueOf(id), l);
            return Resp.json(201, tarjetaView(s, l));
        });
        s.route("PUT", "api/lugares/mios/{id}", r -> {
            // Applied to a copy, whose checks (name, state, ages) throw before the card is replaced.
            JsonObject l = mine(s, r).deepCopy(), b = r.json();
            if (b.has("nombre") && str(b, "nombre") == null) throw err(400, "El nombre es obligatorio");
            apply(l, b);
            l.addProperty("updatedAt", s.now());
            s.t("lugares").put(s(l, "id"), l);
            return tarjetaView(s, l);
        });
        s.route("GET", "api/lugares/mios/{id}/metricas", r -> metricas(s, mine(s, r)));
        s.route("PUT", "api/lugares/mios/{id}/pauta/toggle", r -> {
            JsonObject l = mine(s, r);
            boolean on = !b(l, "pautado");
            if (on && d(l, "saldo_pauta") <= 0) throw err(409, "Recarga saldo para activar la pauta");
            l.addProperty("pautado", on);
            return obj("ok", true, "id", s(l, "id"), "pautado", on, "saldo_pauta", d(l, "saldo_pauta"));
        });
        s.route("POST", "api/lugares/mios/{id}/imagen", r -> {
            JsonObject l = mine(s, r);
            Upload up = multipart(r);
            String url = s.putMedia(up), tipo = r.q("tipo") == null ? "galeria" : r.q("tipo");
            JsonObject img = sub(l, "imagenes");
            if (tipo.equals("portada")) img.addProperty("portada", url);
            else if (tipo.equals("galeria")) arr(img, "galeria").add(url);
            else throw err(400, "tipo debe ser portada o galeria");
            l.addProperty("updatedAt", s.now());
            return obj("ok", true, "url", url, "tipo", tipo, "imagenes", img);
        });
        s.route("POST", "api/lugares/mios/{id}/video", r -> {
            JsonObject l = mine(s, r);
            String orient = r.q("orientacion") == null ? "vertical" : r.q("orientacion");
            if (!orient.equals("vertical") && !orient.equals("horizontal")) throw err(400, "orientacion debe ser vertical u horizontal");
            Upload up = multipart(r);
            if (up.type() != null && !up.type().startsWith("video/") && !up.type().equals("application/octet-stream"))
                throw err(400, "El archivo no es un video");
            String url = s.putMedia(up);
            arr(l, "videos").add(obj("url", url, "orientacion", orient));
            l.addProperty("updatedAt", s.now());
            return obj("ok", true, "url", url, "videos", l.get("videos"));
        });
        s.route("PATCH", "api/lugares/mios/{id}/video-thumbnail", r -> {
            JsonObject l = mine(s, r);
            JsonArray videos = arr(l, "videos");
            int idx = r.qi("videoIndex", -1);
            if (idx < 0 || idx >= videos.size()) throw err(404, "Video no encontrado");
            String url = s.putMedia(multipart(r));
            videos.get(idx).getAsJsonObject().addProperty("thumbnail", url);
            return obj("ok", true, "thumbnail", url, "videoIndex", idx);
        });
        s.route("GET", "api/lugares/mios/{id}/metricas/historial", r -> {
            JsonObject l = mine(s, r);
            int dias = Math.min(365, Math.max(1, r.qi("dias", 30)));
            JsonArray out = new JsonArray();
            LocalDate today = LocalDate.now(ZoneOffset.UTC);
            for (int k = dias - 1; k >= 0; k--) {
                String fecha = today.minusDays(k).toString();
                JsonObject day = s.t("dias").get(s(l, "id") + "|" + fecha);
                out.add(serieDia(fecha, day == null ? new JsonObject() : day));
            }
            return out;
        });
        s.route("GET", "api/lugares/mios/metricas-resumen", r -> {
            String uid = s(r.user(), "id");
            int dias = Math.min(365, Math.max(1, r.qi("dias", 30)));
            JsonObject tot = new JsonObject();
            JsonArray porTarjeta = new JsonArray(), serie = new JsonArray();
            int tarjetas = 0, pautadas = 0;
            double presupuesto = 0, gastado = 0, saldo = 0, ingreso = 0;
            for (JsonObject l : s.t("lugares").values()) {
                if (!uid.equals(s(l, "ownerId"))) continue;
                tarjetas++;
                if (b(l, "pautado")) pautadas++;
                presupuesto += d(l, "presupuesto_total");
                gastado += d(l, "gastado_pauta");
                saldo += d(l, "saldo_pauta");
                JsonObject t = s.totals(i(l, "id"), dias);
                for (Map.Entry<String, JsonElement> e : t.entrySet()) inc(tot, e.getKey(), e.getValue().getAsDouble());
                double ing = d(t, "clicks") * d(l, "valor_por_contacto");
                ingreso += ing;
                porTarjeta.add(obj("id", s(l, "id"), "nombre", s(l, "nombre"), "pautado", b(l, "pautado"),
                        "impresiones", i(t, "impresiones"), "contactos", i(t, "clicks"), "gastado", d(t, "gasto"),
                        "saldo", d(l, "saldo_pauta"), "roas", d(t, "gasto") > 0 ? round2(ing / d(t, "gasto")) : 0.0));
            }
            LocalDate today = LocalDate.now(ZoneOffset.UTC);
            for (int k = dias - 1; k >= 0; k--) {
                String fecha = today.minusDays(k).toString();
                JsonObject sum = new JsonObject();
                for (JsonObject day : s.t("dias").values()) {
                    JsonObject l = s.t("lugares").get(s(day, "lugarId"));
                    if (l == null || !fecha.equals(s(day, "fecha")) || !uid.equals(s(l, "ownerId"))) continue;
                    for (Map.Entry<String, JsonElement> e : day.entrySet())
                        if (!e.getKey().equals("fecha") && !e.getKey().equals("lugarId")) inc(sum, e.getKey(), e.getValue().getAsDouble());
                }
                serie.add(serieDia(fecha, sum));
            }
            double views = d(tot, "views_card") + d(tot, "views_video"), contactos = d(tot, "clicks"), gasto = d(tot, "gasto");
            JsonObject totales = obj("tarjetas", tarjetas, "pautadas", pautadas, "presupuesto", presupuesto,
                    "gastado", gastado, "saldo", saldo, "views", (long) views, "views_pago", i(tot, "views_pago"),
                    "impresiones", i(tot, "impresiones"), "impresiones_pago", i(tot, "impresiones_pago"),
                    "likes", i(tot, "likes"), "comentarios", i(tot, "comentarios"), "chats", i(tot, "chats"),
                    "contactos", (long) contactos, "contactos_pago", i(tot, "contactos_pago"),
                    "cpa", d(tot, "contactos_pago") > 0 ? round2(gasto / d(tot, "contactos_pago")) : 0.0,
                    "ctr", d(tot, "impresiones") > 0 ? round2(contactos * 100 / d(tot, "impresiones")) : 0.0,
                    "roas", gasto > 0 ? round2(ingreso / gasto) : 0.0, "ingreso_estimado", ingreso,
                    "tasa_conversion", views > 0 ? round2(contactos * 100 / views) : 0.0);
            return obj("totales", totales, "porTarjeta", porTarjeta, "serie", serie, "periodo_dias", dias);
        });
        s.route("PUT", "api/lugares/mios/{id}/presupuesto-diario", r -> {
            JsonObject l = mine(s, r);
            double v = d(r.json(), firstKey(r.json(), "presupuesto_diario", "presupuestoDiario", "monto", "valor"));
            if (v < 0) throw err(400, "El presupuesto no puede ser negativo");
            l.add("presupuesto_diario", num(v));
            return obj("ok", true, "id", s(l, "id"), "presupuesto_diario", v);
        });

        s.route("GET", "api/transferencias/recibidas", r -> {
            JsonObject u = r.user();
            JsonArray out = new JsonArray();
            for (JsonObject t : s.t("transferencias").values()) {
                expire(s, t);
                if (isRecipient(u, t)) out.add(t);
            }
            return out;
        });
        for (String accion : List.of("aceptar", "rechazar")) {
            s.route("POST", "api/transferencias/{id}/" + accion, r -> {
                JsonObject u = r.user(), t = s.t("transferencias").get(r.p("id"));
                if (t == null || !isRecipient(u, t)) throw err(404, "Transferencia no encontrada");
                expire(s, t);
                if (!"pendiente".equals(s(t, "estado"))) throw err(409, "La transferencia ya está " + s(t, "estado"));
                JsonObject l = s.t("lugares").get(s(t, "lugarId"));
                if (accion.equals("aceptar")) {
                    if (l == null || !s(t, "fromUserId").equals(s(l, "ownerId"))) throw err(409, "La tarjeta ya no está disponible");
                    l.addProperty("ownerId", s(u, "id"));
                    for (JsonObject c : s.t("conversaciones").values())
                        if (i(c, "lugarId") == i(l, "id")) c.addProperty("ownerUserId", s(u, "id"));
                }
                t.addProperty("estado", accion.equals("aceptar") ? "aceptada" : "rechazada");
                t.addProperty("toUserId", s(u, "id"));
                return obj("ok", true, "id", s(t, "id"), "estado", s(t, "estado"), "lugarId", i(t, "lugarId"));
            });
        }
    }

    private static JsonObject mine(BackendServer s, Req r) {
        JsonObject u = r.user();
        JsonObject l = s.t("lugares").get(r.p("id"));
        if (l == null) throw err(404, "Tarjeta no encontrada");
        if (!s(u, "id").equals(s(l, "ownerId"))) throw err(403, "Esta tarjeta no es tuya");
        return l;
    }

    private static boolean isRecipient(JsonObject u, JsonObject t) {
        return s(u, "id").equals(s(t, "toUserId")) || String.valueOf(s(u, "email")).equalsIgnoreCase(s(t, "toEmail"));
    }

    private static void expire(BackendServer s, JsonObject t) {
        if ("pendiente".equals(s(t, "estado")) && s(t, "expiresAt").compareTo(s.now()) < 0) t.addProperty("estado", "expirada");
    }

    private static String firstKey(JsonObject b, String... keys) {
        for (String k : keys) if (b.has(k)) return k;
        throw err(400, "Falta " + keys[0]);
    }

    private static String uniqueSlug(BackendServer s, String nombre, int id) {
        String base = norm(nombre).replace(' ', '-');
        if (base.isEmpty()) base = "tarjeta-" + id;
        String slug = base;
        for (int n = 2; ; n++) {
            String candidate = slug;
            if (s.t("lugares").values().stream().noneMatch(l -> candidate.equals(s(l, "slug")))) return slug;
            slug = base + "-" + n;
        }
    }

    private static void apply(JsonObject l, JsonObject b) {
        for (String k : COPY_KEYS) if (b.has(k) && !b.get(k).isJsonNull()) l.add(k, b.get(k).deepCopy());
        String desc = str(b, "descripcion", "descripcion_corta");
        if (desc != null) l.addProperty("descripcion_corta", desc);
        String estado = str(b, "estado");
        if (estado != null) {
            if (!ESTADOS.contains(estado)) throw err(400, "Estado inválido: " + estado);
            l.addProperty("estado", estado);
        }
        if (b.has("edadMin") || b.has("edadMax")) {
            JsonObject edad = sub(l, "edad_recomendada");
            if (b.has("edadMin")) edad.addProperty("min", i(b, "edadMin"));
            if (b.has("edadMax")) edad.addProperty("max", i(b, "edadMax"));
            if (i(edad, "max") > 0 && i(edad, "min") > i(edad, "max")) throw err(400, "edadMin no puede ser mayor que edadMax");
        }
        if (b.has("precios") && b.get("precios").isJsonObject()) {
            JsonObject p = b.getAsJsonObject("precios"), dst = sub(l, "precios");
            if (p.has("desde")) dst.add("desde", num(Math.round(d(p, "desde"))));
            if (p.has("moneda")) dst.addProperty("moneda", s(p, "moneda"));
            if (p.has("detalle")) dst.add("detalle", p.get("detalle").deepCopy());
        }
        if (b.has("contacto") && b.get("contacto").isJsonObject()) {
            JsonObject c = b.getAsJsonObject("contacto"), dst = sub(l, "contacto");
            String tel = first(c, "telefonos", "telefono"), wa = first(c, "whatsapps", "whatsapp");
            if (tel != null) dst.addProperty("telefono", tel);
            if (wa != null) dst.addProperty("whatsapp", wa);
            for (String[] k : new String[][]{{"email", "email"}, {"web", "sitio_web"}, {"sitio_web", "sitio_web"},
                    {"facebook", "facebook"}, {"instagram", "instagram"}})
                if (c.has(k[0])) dst.addProperty(k[1], s(c, k[0]));
        }
    }

    private static String first(JsonObject c, String listKey, String key) {
        if (c.has(listKey) && c.get(listKey).isJsonArray()) {
            JsonArray a = c.getAsJsonArray(listKey);
            return a.isEmpty() ? "" : a.get(0).getAsString();
        }
        return s(c, key);
    }

    static JsonObject tarjetaView(BackendServer s, JsonObject l) {
        JsonObject t = new JsonObject();
        for (String k : List.of("id", "slug", "nombre", "estado", "tipo", "descripcion_larga", "genero_dirigido", "createdAt", "updatedAt"))
            if (l.has(k)) t.addProperty(k, s(l, k));
        t.addProperty("parentUserId", s(l, "ownerId"));
        t.addProperty("descripcion", s(l, "descripcion_corta"));
        for (String k : List.of("categorias", "etiquetas", "actividades", "servicios", "intereses", "instalaciones",
                "horarios", "ubicacion", "imagenes", "videos", "seguridad", "comodidades_padres", "reservas"))
            if (l.has(k)) t.add(k, l.get(k).deepCopy());
        JsonObject p = l.has("precios") ? l.getAsJsonObject("precios") : null;
        if (p != null) t.add("precios", obj("moneda", s(p, "moneda") == null ? "COP" : s(p, "moneda"), "desde", d(p, "desde")));
        JsonObject c = l.has("contacto") ? l.getAsJsonObject("contacto") : new JsonObject();
        JsonArray tels = new JsonArray(), was = new JsonArray();
        if (str(c, "telefono") != null) tels.add(s(c, "telefono"));
        if (str(c, "whatsapp") != null) was.add(s(c, "whatsapp"));
        t.add("contacto", obj("telefonos", tels, "whatsapps", was, "email", s(c, "email"), "web", s(c, "sitio_web"),
                "facebook", s(c, "facebook"), "instagram", s(c, "instagram")));
        JsonObject edad = l.has("edad_recomendada") ? l.getAsJsonObject("edad_recomendada") : new JsonObject();
        t.addProperty("edadMin", i(edad, "min"));
        t.addProperty("edadMax", i(edad, "max"));
        JsonObject m = metricas(s, l);
        t.addProperty("views", i(m, "views"));
        t.addProperty("clicks", i(m, "clicks"));
        t.addProperty("pautado", b(l, "pautado"));
        for (String k : List.of("presupuesto_total", "gastado_pauta", "saldo_pauta", "valor_por_contacto")) t.addProperty(k, d(l, k));
        t.add("metricas", m);
        return t;
    }

    static JsonObject metricas(BackendServer s, JsonObject l) {
        JsonObject t = s.totals(i(l, "id"), 0);
        double views = d(t, "views_card") + d(t, "views_video"), clicks = d(t, "clicks"), imp = d(t, "impresiones");
        double gastado = d(l, "gastado_pauta"), ingreso = clicks * d(l, "valor_por_contacto");
        int chats = 0;
        for (JsonObject c : s.t("conversaciones").values()) if (i(c, "lugarId") == i(l, "id")) chats++;
        return obj("cpa", d(t, "contactos_pago") > 0 ? round2(gastado / d(t, "contactos_pago")) : 0.0,
                "cpc", clicks > 0 ? round2(gastado / clicks) : 0.0, "cpm", imp > 0 ? round2(gastado * 1000 / imp) : 0.0,
                "ctr", imp > 0 ? round2(clicks * 100 / imp) : 0.0, "roas", gastado > 0 ? round2(ingreso / gastado) : 0.0,
                "tasa_conversion", views > 0 ? round2(clicks * 100 / views) : 0.0, "ingreso_estimado", ingreso,
                "saldo_pauta", d(l, "saldo_pauta"), "gastado", gastado, "presupuesto_diario", d(l, "presupuesto_diario"),
                "gasto_hoy", d(s.totals(i(l, "id"), 1), "gasto"),
                "views", (long) views, "views_card", i(t, "views_card"), "views_video", i(t, "views_video"),
                "clicks", (long) clicks, "impresiones", (long) imp, "likes", i(t, "likes"), "comentarios", i(t, "comentarios"),
                "chats", chats, "contactos", (long) clicks, "valor_por_contacto", d(l, "valor_por_contacto"),
                "costo_view", LugarRoutes.COSTO_VIEW, "costo_click", LugarRoutes.COSTO_CLICK, "pautado", b(l, "pautado"),
                "id", s(l, "id"), "slug", s(l, "slug"), "nombre", s(l, "nombre"));
    }

    private static JsonObject serieDia(String fecha, JsonObject day) {
        return obj("fecha", fecha, "views", i(day, "views_card") + i(day, "views_video"), "views_pago", i(day, "views_pago"),
                "impresiones", i(day, "impresiones"), "impresiones_pago", i(day, "impresiones_pago"),
                "clicks", i(day, "clicks"), "contactos", i(day, "clicks"), "contactos_pago", i(day, "contactos_pago"),
                "likes", i(day, "likes"), "comentarios", i(day, "comentarios"), "gasto", d(day, "gasto"));
    }
}
