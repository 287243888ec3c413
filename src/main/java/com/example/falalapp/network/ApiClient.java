/*
 * Builds one shared HTTP stack for the app: an OkHttpClient, a Retrofit instance on top of it, and
 * a FalalaApiService proxy from that. Each is created lazily on first use and then reused. init
 * must run before the first getHttpClient or get call, because the client reads the stored context
 * only while it is being built. If init has not run, the client that is built has no disk cache,
 * no logging and no 401 cleanup, and it stays that way. Gson is configured so numbers and
 * categories can arrive in more than one JSON shape.
 */
package com.example.falalapp.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;

import com.example.falalapp.AppCache;
import com.example.falalapp.ProfilePreloader;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {

    // The system property "falala.baseUrl" points the app at another server (the local backend
    // replacement in stubs/ when run from the tests or the start); without it, the given URL.
    private static final String BASE_URL = System.getProperty("falala.baseUrl", "https://api.backend.example/");

    /**
     * Proxy returned by get(), created once from retrofitInstance.
     */
    private static FalalaApiService instance;
    private static Retrofit retrofitInstance;
    private static OkHttpClient httpClient;
    /**
     * Holds the application context, so an Activity passed to init is not kept alive. It is null
     * until init runs, and every use checks for that.
     */
    private static Context appCtx;

    /**
     * Call once at startup, before any network use; calling it later does not change a client that
     * has already been built.
     */
    public static void init(Context ctx) {
        appCtx = ctx.getApplicationContext();
    }

    public static synchronized OkHttpClient getHttpClient() {
        if (httpClient == null) {
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            // Debuggable builds log request and response lines at BASIC level; other builds, or a
            // client built before init, log nothing.
            boolean debug = appCtx != null && (appCtx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            logging.setLevel(debug ? HttpLoggingInterceptor.Level.BASIC : HttpLoggingInterceptor.Level.NONE);

            OkHttpClient.Builder b = new OkHttpClient.Builder()
                    .addInterceptor(logging)
                    // Interceptor para manejar 401
                    .addInterceptor(chain -> {
                        // The request runs first; the 401 handling below only inspects the
                        // response and always returns it unchanged, so callers still receive the
                        // 401.
                        Response resp = chain.proceed(chain.request());
                        if (resp.code() == 401 && appCtx != null) {
                            // Verificar si el token en el header es el mismo que tenemos guardado
                            String reqToken = chain.request().header("Authorization");
                            android.content.SharedPreferences p = appCtx.getSharedPreferences(
                                    "falala_user_prefs", Context.MODE_PRIVATE);
                            String sessionToken = p.getString("user_token", null);
                            // Matches only when the request carried exactly "Bearer " followed by
                            // the stored token. Calls with no header, another token or another
                            // prefix never clear the session.
                            boolean esReqConToken = reqToken != null && sessionToken != null
                                    && reqToken.equals("Bearer " + sessionToken);
                            // Solo limpiar si el token realmente está vencido (no por 401 de otro origen)
                            if (esReqConToken && tokenVencido(sessionToken)) {
                                // Clears the user preferences, then the app cache preferences,
                                // then the in-memory caches. Any Throwable from the last two is
                                // swallowed so the response still reaches the caller.
                                p.edit().clear().apply();
                                appCtx.getSharedPreferences("falala_app_cache", Context.MODE_PRIVATE)
                                        .edit().clear().apply();
                                try {
                                    AppCache.INSTANCE.clear(appCtx);
                                    ProfilePreloader.INSTANCE.reset();
                                } catch (Throwable ignored) {}
                            }
                        }
                        return resp;
                    })
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(15, TimeUnit.SECONDS);

            if (appCtx != null) {
                // Disk cache under the app cache directory, capped at 10 × 1024 × 1024 =
                // 10,485,760 bytes.
                b.cache(new Cache(new File(appCtx.getCacheDir(), "http_cache"), 10L * 1024L * 1024L));
            }
            httpClient = b.build();
        }
        return httpClient;
    }

    private static Retrofit buildRetrofit() {
        if (retrofitInstance == null) {
            // Reuses the shared client, so Retrofit calls pass through the same interceptors and
            // cache.
            OkHttpClient client = getHttpClient();
            // Gson tolerante: acepta strings como números
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(Double.class,    numberFromAny())
                    .registerTypeAdapter(double.class,    numberFromAny())
                    .registerTypeAdapter(Integer.class,   intFromAny())
                    .registerTypeAdapter(int.class,       intFromAny())
                    .registerTypeAdapter(
                            com.example.falalapp.model.Categoria.class,
                            (com.google.gson.JsonDeserializer<com.example.falalapp.model.Categoria>) (json, typeOfT, ctx) -> {
                                // A bare string becomes a category with an id derived from the
                                // name, e.g. "Café Niños" gives id "cat_cafe_ninos" and keeps
                                // "Café Niños" as the name.
                                if (json.isJsonPrimitive()) {
                                    String nombre = json.getAsString();
                                    return new com.example.falalapp.model.Categoria("cat_" + normalize(nombre), nombre);
                                }
                                JsonObject obj = json.getAsJsonObject();
                                // An object without "id" gets an empty id, and one without
                                // "nombre" uses that id as its name.
                                String id = obj.has("id") ? obj.get("id").getAsString() : "";
                                String nombre = obj.has("nombre") ? obj.get("nombre").getAsString() : id;
                                return new com.example.falalapp.model.Categoria(id, nombre);
                            })
                    .create();

            retrofitInstance = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    // What Retrofit does by itself on a device; off a Dalvik VM (the Robolectric
                    // host) it would call back on OkHttp's threads.
                    .callbackExecutor(new android.os.Handler(android.os.Looper.getMainLooper())::post)
                    .build();
        }
        return retrofitInstance;
    }

    /**
     * After the first call this returns the same proxy every time; it builds Retrofit and the
     * client on demand.
     */
    public static FalalaApiService get() {
        if (instance == null) {
            instance = buildRetrofit().create(FalalaApiService.class);
        }
        return instance;
    }

    private static JsonDeserializer<Double> numberFromAny() {
        return (json, typeOfT, ctx) -> {
            JsonPrimitive p = json.getAsJsonPrimitive();
            // A numeric string or a JSON number both work, e.g. "3.5" and 3.5 both give 3.5. A
            // non-numeric string throws NumberFormatException, and an object or array fails in
            // getAsJsonPrimitive.
            if (p.isString()) return Double.parseDouble(p.getAsString());
            if (p.isNumber()) return p.getAsDouble();
            throw new JsonParseException("Expected number, got: " + json);
        };
    }
    private static JsonDeserializer<Integer> intFromAny() {
        return (json, typeOfT, ctx) -> {
            JsonPrimitive p = json.getAsJsonPrimitive();
            // Same rule for whole numbers: "42" gives 42, but a string such as "4.2" fails in
            // parseInt.
            if (p.isString()) return Integer.parseInt(p.getAsString());
            if (p.isNumber()) return p.getAsInt();
            throw new JsonParseException("Expected int, got: " + json);
        };
    }

    /** Decodifica el payload del JWT y devuelve true si ya expiró (o no se puede leer). */
    private static boolean tokenVencido(String jwt) {
        // Any failure counts as expired, including a wrong part count, an undecodable payload or a
        // missing "exp" claim, so in doubt the interceptor clears the session.
        try {
            String[] parts = jwt.split("\\.");
            if (parts.length != 3) return true;
            // The payload is base64url without padding or line breaks, so these flags must match
            // that form.
            byte[] decoded = android.util.Base64.decode(parts[1],
                    android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP | android.util.Base64.NO_PADDING);
            JsonObject payload = JsonParser.parseString(new String(decoded, java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
            if (!payload.has("exp")) return true;
            // "exp" is in seconds; e.g. 1,700,000,000 becomes 1,700,000,000,000 ms to compare with
            // currentTimeMillis.
            long expMs = payload.get("exp").getAsLong() * 1000L;
            // Uses >=, so a token is already expired at its exact expiry millisecond.
            return System.currentTimeMillis() >= expMs;
        } catch (Exception e) {
            return true; // si no se puede leer, asumir vencido
        }
    }

    /**
     * Lowercases the text, replaces the five acute vowels and ñ, turns each run of other
     * characters into one underscore, and trims underscores at the ends. For example "Arte &
     * Música!" gives "arte_musica". Letters not listed, such as ü, become underscores.
     */
    private static String normalize(String s) {
        return s.toLowerCase()
                .replace("á","a").replace("é","e").replace("í","i")
                .replace("ó","o").replace("ú","u").replace("ñ","n")
                .replaceAll("[^a-z0-9]+", "_")
                .replaceAll("^_|_$", "");
    }
}
