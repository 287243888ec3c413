/*
 * Stand-in for the Falalá app backend (public places: feed, search, favourites, reviews, tracking,
 * video and photo stats, likes and comments), used by tests and the local start. In-memory only;
 * not the real service.
 */
package com.example.falalapp.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import static com.example.falalapp.stubs.BackendServer.*;

final class LugarRoutes {
    static final int COSTO_VIEW = 20;
    static final int COSTO_CLICK = 300;

    private LugarRoutes() {}

    static void register(BackendServer s) {
        s.route("GET", "api/lugares/feed", r -> {
            JsonObject u = r.userOpt();
            String ciudad = r.q("ciudad"), prefs = r.q("prefs");
            List<String> hint = new ArrayList<>();
            if (prefs != null) for (String c : prefs.split(",")) if (!norm(c).isEmpty()) hint.add(norm(c));
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject l : s.t("lugares").values())
                if (activo(l) && (ciudad == null || sameCity(ciudadDe(l), ciudad))) list.add(l);
            list.sort(Comparator.comparingInt((JsonObject l) -> -hintScore(l, hint))
                    .thenComparing(l -> pagado(s, l) ? 0 : 1)
                    .thenComparingInt(l -> i(l, "id")));
            int limit = Math.max(1, r.qi("limit", 20)), page = Math.max(1, r.qi("page", 1));
            JsonArray out = new JsonArray();
            list.stream().skip((long) (page - 1) * limit).limit(limit).forEach(l -> {
                boolean paid = pagado(s, l);
                s.bump(l, "impresiones", 1);
                if (paid) s.bump(l, "impresiones_pago", 1);
                out.add(s.lugarView(l));
            });
            s.record("feed", obj("ciudad", ciudad, "sessionId", r.q("sessionId"), "prefs", prefs,
                    "userId", u == null ? null : s(u, "id"), "count", out.size()));
            return out;
        });
        s.route("GET", "api/lugares/slug/{slug}", r -> {
            JsonObject l = null;
            for (JsonObject x : s.t("lugares").values()) if (r.p("slug").equals(s(x, "slug"))) l = x;
            if (l == null || !activo(l)) throw err(404, "Lugar no encontrado");
            return obj("lugar", s.lugarView(l));
        });
        s.route("GET", "api/lugares", r -> {
            String tipo = r.q("tipo"), estado = r.q("estado");
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject l : s.t("lugares").values())
                if ((tipo == null || tipo.equalsIgnoreCase(s(l, "tipo"))) && (estado == null || estado.equalsIgnoreCase(s(l, "estado"))))
                    list.add(l);
            int limit = Math.max(1, r.qi("limit", 20)), page = Math.max(1, r.qi("page", 1));
            JsonArray data = new JsonArray();
            list.stream().skip((long) (page - 1) * limit).limit(limit).forEach(l -> data.add(s.lugarView(l)));
            return obj("data", data, "total", list.size(), "page", page, "limit", limit,
                    "pages", (list.size() + limit - 1) / limit);
        });

        s.route("GET", "api/favoritos/ids", r -> arr(r.user(), "favoritos"));
        s.route("GET", "api/favoritos", r -> {
            JsonArray out = new JsonArray();
            for (JsonElement id : arr(r.user(), "favoritos")) {
                JsonObject l = s.t("lugares").get(id.getAsString());
                if (l == null) continue;
                JsonObject v = s.lugarView(l);
                out.add(v);
            }
            return out;
        });
        s.route("POST", "api/favoritos/{lugarId}", r -> {
            JsonObject u = r.user(), l = s.lugarOr404(String.valueOf(r.pi("lugarId")));
            JsonArray favs = arr(u, "favoritos");
            JsonPrimitive id = new JsonPrimitive(i(l, "id"));
            boolean now = !favs.contains(id);
            if (now) favs.add(id); else favs.remove(id);
            return obj("favorito", now, "lugarId", i(l, "id"), "total", favs.size());
        });

        s.route("GET", "api/resenas/{lugarId}", r -> {
            JsonObject l = s.lugarOr404(r.p("lugarId"));
            int limit = r.qi("limit", 20);
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject x : s.t("resenas").values()) if (i(x, "lugarId") == i(l, "id")) list.add(0, x);
            JsonArray out = new JsonArray();
            list.stream().limit(limit <= 0 ? Long.MAX_VALUE : limit).forEach(x -> out.add(resenaView(x)));
            return obj("resenas", out, "total", list.size(), "rating", d(l.getAsJsonObject("valoraciones"), "rating"));
        });
        s.route("GET", "api/resenas/{lugarId}/mia", r -> {
            JsonObject u = r.user(), l = s.lugarOr404(String.valueOf(r.pi("lugarId")));
            JsonObject mine = miResena(s, u, l);
            if (mine == null) throw err(404, "Aún no has calificado este lugar");
            return resenaView(mine);
        });
        s.route("POST", "api/resenas/{lugarId}", r -> {
            JsonObject u = r.user(), l = s.lugarOr404(String.valueOf(r.pi("lugarId"))), b = r.json();
            int estrellas = i(b, "estrellas");
            if (estrellas < 1 || estrellas > 5) throw err(400, "Las estrellas deben estar entre 1 y 5");
            if (s(u, "id").equals(s(l, "ownerId"))) throw err(403, "No puedes calificar tu propio lugar");
            JsonObject mine = miResena(s, u, l);
            boolean nueva = mine == null;
            if (nueva) {
                mine = obj("id", s.nextId("resenas"), "lugarId", i(l, "id"), "userId", s(u, "id"), "parentNombre", s(u, "nombre"));
                s.t("resenas").put(s(mine, "id"), mine);
            }
            mine.addProperty("estrellas", estrellas);
            mine.addProperty("comentario", str(b, "comentario") == null ? "" : str(b, "comentario"));
            mine.addProperty("fecha", s.now());
            s.recomputeRating(l);
            return obj("ok", true, "nueva", nueva, "resena", resenaView(mine), "valoraciones", l.get("valoraciones"));
        });
        s.route("GET", "api/lugares/{id}/social", r -> {
            JsonObject l = s.lugarOr404(r.p("id"));
            JsonObject t = s.totals(i(l, "id"), 0);
            return obj("vistas", i(t, "views_card"), "videoVistas", i(t, "views_video"), "likes", i(t, "likes"),
                    "comentarios", i(t, "comentarios"), "contactos", i(t, "clicks"));
        });

        s.route("POST", "api/tracking/clic", r -> {
            JsonObject b = r.json();
            JsonObject l = s.lugarOr404(req(b, "slug"));
            contacto(s, l, str(b, "src"));
            s.record("clic", b);
            return null;
        });
        s.route("POST", "api/eventos/card-view", r -> {
            JsonObject b = r.json();
            JsonObject l = s.lugarOr404(req(b, "slug"));
            cardView(s, l);
            s.record("card-view", b);
            return null;
        });
        s.route("POST", "api/eventos/video-view", r -> {
            JsonObject b = r.json();
            String ref = str(b, "lugarId", "slug");
            if (ref == null) throw err(400, "Falta lugarId o slug");
            JsonObject l = s.lugarOr404(ref.replaceAll("\\.0$", ""));
            int idx = i(b, "videoIndex");
            inc(stats(s, "v", i(l, "id"), idx), "vistas", 1);
            s.bump(l, "views_video", 1);
            JsonObject rec = b.deepCopy();
            rec.addProperty("lugarId", i(l, "id"));
            s.record("video-view", rec);
            return null;
        });
        s.route("POST", "api/imagenes/{lugarId}/{imageIndex}/view", r -> {
            JsonObject l = s.lugarOr404(String.valueOf(r.pi("lugarId")));
            int idx = mediaIndex(l, "i", r.pi("imageIndex"));
            inc(stats(s, "i", i(l, "id"), idx), "vistas", 1);
            s.bump(l, "image_views", 1);
            JsonObject rec = r.json();
            rec.addProperty("lugarId", i(l, "id"));
            rec.addProperty("imageIndex", idx);
            s.record("image-view", rec);
            return null;
        });

        for (String kind : List.of("v", "i")) {
            String base = kind.equals("v") ? "api/videos" : "api/imagenes";
            String idxName = kind.equals("v") ? "videoIndex" : "imageIndex";
            if (kind.equals("v")) s.route("GET", base + "/{lugarId}/{" + idxName + "}/stats", r -> {
                JsonObject l = s.lugarOr404(String.valueOf(r.pi("lugarId")));
                return statsView(s, kind, i(l, "id"), mediaIndex(l, kind, r.pi(idxName)), r.userOpt());
            });
            s.route("POST", base + "/batch-stats", r -> {
                JsonObject u = r.userOpt();
                JsonElement body = r.el();
                if (!body.isJsonArray()) throw err(400, "Se esperaba una lista");
                JsonObject out = new JsonObject();
                for (JsonElement e : body.getAsJsonArray()) {
                    JsonObject item = e.getAsJsonObject();
                    JsonObject l = s.t("lugares").get(String.valueOf(i(item, "lugarId")));
                    int idx = i(item, idxName);
                    if (l == null || idx < 0 || idx >= mediaCount(l, kind)) continue;
                    JsonObject v = statsView(s, kind, i(l, "id"), idx, u);
                    v.addProperty("lugarId", i(l, "id"));
                    v.addProperty(idxName, idx);
                    out.add(i(l, "id") + "_" + idx, v);
                }
                return out;
            });
            s.route("POST", base + "/{lugarId}/{" + idxName + "}/like", r -> {
                JsonObject u = r.user(), l = s.lugarOr404(String.valueOf(r.pi("lugarId")));
                int idx = mediaIndex(l, kind, r.pi(idxName));
                JsonArray likes = arr(stats(s, kind, i(l, "id"), idx), "likes");
                JsonPrimitive uid = new JsonPrimitive(s(u, "id"));
                boolean liked = !likes.contains(uid);
                if (liked) likes.add(uid); else likes.remove(uid);
                s.bump(l, "likes", liked ? 1 : -1);
                return statsView(s, kind, i(l, "id"), idx, u);
            });
            s.route("GET", base + "/{lugarId}/{" + idxName + "}/comentarios", r -> {
                JsonObject l = s.lugarOr404(String.valueOf(r.pi("lugarId")));
                int idx = mediaIndex(l, kind, r.pi(idxName));
                JsonArray out = new JsonArray();
                for (JsonObject c : s.t("comentarios").values())
                    if (kind.equals(s(c, "kind")) && i(c, "lugarId") == i(l, "id") && i(c, "videoIndex") == idx) out.add(comentarioView(c));
                return out;
            });
            s.route("POST", base + "/{lugarId}/{" + idxName + "}/comentarios", r -> {
                JsonObject u = r.user(), l = s.lugarOr404(String.valueOf(r.pi("lugarId")));
                int idx = mediaIndex(l, kind, r.pi(idxName));
                String texto = str(r.json(), "texto");
                if (texto == null) throw err(400, "El comentario está vacío");
                if (texto.length() > 500) throw err(400, "El comentario es demasiado largo");
                JsonObject c = obj("id", "c" + s.nextId("comentarios"), "kind", kind, "lugarId", i(l, "id"),
                        "videoIndex", idx, "userId", s(u, "id"), "userName", s(u, "nombre"), "userAvatar", s(u, "avatarUrl"),
                        "texto", texto, "createdAt", s.now());
                if (kind.equals("i")) c.addProperty("imageIndex", idx);
                s.t("comentarios").put(s(c, "id"), c);
                s.bump(l, "comentarios", 1);
                return Resp.json(201, comentarioView(c));
            });
        }
        s.route("DELETE", "api/videos/comentarios/{id}", r -> {
            JsonObject u = r.user(), c = s.t("comentarios").get(r.p("id"));
            if (c == null) throw err(404, "Comentario no encontrado");
            JsonObject l = s.t("lugares").get(s(c, "lugarId"));
            boolean owner = l != null && s(u, "id").equals(s(l, "ownerId"));
            if (!s(u, "id").equals(s(c, "userId")) && !owner) throw err(403, "No puedes borrar este comentario");
            s.t("comentarios").remove(r.p("id"));
            if (l != null) s.bump(l, "comentarios", -1);
            return obj("ok", true, "id", r.p("id"));
        });
    }

    static boolean activo(JsonObject l) { return "activo".equals(s(l, "estado")); }

    static String ciudadDe(JsonObject l) { return l.has("ubicacion") ? s(l.getAsJsonObject("ubicacion"), "ciudad") : null; }

    static boolean pagado(BackendServer s, JsonObject l) {
        if (!b(l, "pautado") || d(l, "saldo_pauta") <= 0) return false;
        double cap = d(l, "presupuesto_diario");
        return cap <= 0 || d(s.totals(i(l, "id"), 1), "gasto") < cap;
    }

    static void cardView(BackendServer s, JsonObject l) {
        s.bump(l, "views_card", 1);
        if (charge(s, l, COSTO_VIEW)) s.bump(l, "views_pago", 1);
    }

    static void contacto(BackendServer s, JsonObject l, String src) {
        s.bump(l, "clicks", 1);
        s.bump(l, "wa".equalsIgnoreCase(src) ? "clicks_wa" : "clicks_api", 1);
        if (charge(s, l, COSTO_CLICK)) s.bump(l, "contactos_pago", 1);
    }

    private static boolean charge(BackendServer s, JsonObject l, double cost) {
        if (!pagado(s, l)) return false;
        double c = Math.min(cost, d(l, "saldo_pauta"));
        inc(l, "saldo_pauta", -c);
        inc(l, "gastado_pauta", c);
        s.bump(l, "gasto", c);
        if (d(l, "saldo_pauta") <= 0) l.addProperty("pautado", false);
        return true;
    }

    private static int hintScore(JsonObject l, List<String> hint) {
        int score = 0;
        for (int k = 0; k < hint.size(); k++)
            for (JsonElement c : arr(l, "categorias")) if (norm(c.getAsString()).equals(hint.get(k))) score += hint.size() - k;
        return score;
    }

    static boolean contains(JsonArray list, String value) {
        for (JsonElement e : list) if (norm(e.getAsString()).equals(norm(value))) return true;
        return false;
    }

    static List<String> words(String text) {
        Set<String> stop = Set.of("que", "para", "con", "los", "las", "del", "una", "unos", "unas", "donde", "hay",
                "quiero", "busco", "buscar", "mis", "hijos", "hijo", "hija", "hijas", "ninos", "nino", "ninas", "algo",
                "como", "por", "cerca", "planes", "plan", "lugar", "lugares", "recomienda", "recomiendas", "puedo",
                "llevar", "hacer", "este", "esta", "fin", "semana", "hoy", "mas", "muy", "sus", "tiene", "son");
        List<String> out = new ArrayList<>();
        for (String w : norm(text).split(" ")) if (w.length() >= 3 && !stop.contains(w)) out.add(w);
        return out;
    }

    static int textScore(JsonObject l, List<String> words) {
        int score = 0;
        for (String w : words) {
            if (matchAny(arr(l, "categorias"), w) || matchAny(arr(l, "etiquetas"), w)) score += 3;
            if (matches(s(l, "nombre"), w)) score += 2;
            if (matches(s(l, "descripcion_corta"), w) || matchAny(arr(l, "actividades"), w) || matchAny(arr(l, "servicios"), w)) score += 1;
        }
        return score;
    }

    private static boolean matchAny(JsonArray list, String w) {
        for (JsonElement e : list) if (e.isJsonPrimitive() && matches(e.getAsString(), w)) return true;
        return false;
    }

    private static boolean matches(String text, String w) {
        for (String t : norm(text).split(" "))
            if (t.length() >= 3 && (t.equals(w) || (Math.min(t.length(), w.length()) >= 4 && (t.startsWith(w) || w.startsWith(t)))))
                return true;
        return false;
    }

    private static String req(JsonObject b, String k) {
        String v = str(b, k);
        if (v == null) throw err(400, "Falta " + k);
        return v;
    }

    private static JsonObject miResena(BackendServer s, JsonObject u, JsonObject l) {
        for (JsonObject x : s.t("resenas").values())
            if (i(x, "lugarId") == i(l, "id") && s(u, "id").equals(s(x, "userId"))) return x;
        return null;
    }

    private static JsonObject resenaView(JsonObject x) {
        return obj("estrellas", i(x, "estrellas"), "comentario", s(x, "comentario"), "fecha", s(x, "fecha"),
                "parentNombre", s(x, "parentNombre"));
    }

    static int mediaCount(JsonObject l, String kind) {
        if (kind.equals("v")) return arr(l, "videos").size();
        JsonObject img = sub(l, "imagenes");
        return (s(img, "portada") == null ? 0 : 1) + arr(img, "galeria").size();
    }

    private static int mediaIndex(JsonObject l, String kind, int idx) {
        if (idx < 0 || idx >= mediaCount(l, kind)) throw err(404, kind.equals("v") ? "Video no encontrado" : "Imagen no encontrada");
        return idx;
    }

    private static JsonObject stats(BackendServer s, String kind, int lugarId, int idx) {
        return s.t("mediaStats").computeIfAbsent(kind + ":" + lugarId + ":" + idx, k -> obj("vistas", 0, "likes", new JsonArray()));
    }

    private static JsonObject statsView(BackendServer s, String kind, int lugarId, int idx, JsonObject u) {
        JsonObject st = stats(s, kind, lugarId, idx);
        int comentarios = 0;
        for (JsonObject c : s.t("comentarios").values())
            if (kind.equals(s(c, "kind")) && i(c, "lugarId") == lugarId && i(c, "videoIndex") == idx) comentarios++;
        JsonArray likes = arr(st, "likes");
        return obj("vistas", i(st, "vistas"), "comentarios", comentarios, "total", likes.size(),
                "liked", u != null && likes.contains(new JsonPrimitive(s(u, "id"))));
    }

    private static JsonObject comentarioView(JsonObject c) {
        JsonObject v = c.deepCopy();
        v.remove("kind");
        return v;
    }
}
