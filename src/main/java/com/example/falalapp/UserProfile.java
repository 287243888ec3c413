package com.example.falalapp;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Lee el perfil del usuario guardado durante el onboarding.
 * Centraliza el SharedPreferences "falala_prefs".
 * Almacena también la sesión de visitante y el token de autenticación.
 */
public class UserProfile {

    private static final String PREFS      = "falala_prefs";
    private static final String PREFS_USER = "falala_user_prefs";

    public static final String KEY_ONB_DONE = "onboarding_done";
    public static final String KEY_HIJOS    = "onb_hijos";
    public static final String KEY_EDADES   = "onb_edades";
    public static final String KEY_CIUDAD   = "onb_ciudad";
    public static final String KEY_LAT      = "loc_lat";
    public static final String KEY_LNG      = "loc_lng";
    public static final String KEY_SESSION  = "session_id";

    // TTL de ubicación: 4 horas.
    private static final long LOC_MAX_AGE_MS = 4 * 60 * 60 * 1000L;
    public static final String KEY_LOC_TIME = "loc_timestamp";

    // KEY_SESSION almacena el session_id de visitante (en PREFS)
    public static final String KEY_USER_TOKEN  = "user_token";
    public static final String KEY_USER_ID     = "user_id";
    public static final String KEY_USER_NOMBRE = "user_nombre";
    public static final String KEY_USER_EMAIL  = "user_email";
    public static final String KEY_USER_PLAN   = "user_plan";   // "free" por defecto
    public static final String KEY_USER_PHOTO  = "user_photo";  // URL de la foto

    // Número Nequi registrado (PREFS_USER)
    public static final String KEY_NEQUI_PHONE = "nequi_phone";

    // Caché de pago pendiente
    private static final String KEY_PAGO_MSGID = "nequi_pago_msgid";
    private static final String KEY_PAGO_MONTO = "nequi_pago_monto";
    private static final String KEY_PAGO_LUGAR = "nequi_pago_lugar";
    private static final String KEY_PAGO_TS    = "nequi_pago_ts";
    private static final long   PAGO_PEND_TTL_MS = 60 * 60 * 1000L; // 1 hora

    // Caché de tarjetas activas, guardado como JSON crudo.
    private static final String KEY_TARJETAS_CACHE = "tarjetas_cache";
    private static final String KEY_TARJETAS_TS    = "tarjetas_cache_ts";
    private static final long   TARJETAS_TTL_MS    = 5 * 60 * 1000L;

    private final SharedPreferences prefs;
    private final SharedPreferences userPrefs;

    public UserProfile(Context ctx) {
        // The application context is used so that no caller's Activity is held.
        Context app = ctx.getApplicationContext();
        prefs     = app.getSharedPreferences(PREFS,      Context.MODE_PRIVATE);
        userPrefs = app.getSharedPreferences(PREFS_USER, Context.MODE_PRIVATE);
    }

    // ── Onboarding ─────────────────────────────────────────────────────────

    public boolean isOnboardingDone()  { return prefs.getBoolean(KEY_ONB_DONE, false); }
    public int     getHijos()         { return prefs.getInt(KEY_HIJOS, 0); }
    public String  getEdades()        { return prefs.getString(KEY_EDADES, ""); }
    public String  getCiudad()        { return prefs.getString(KEY_CIUDAD, ""); }

    /**
     * Cities are canonized on write, so getCiudad returns the canonical form, or "" when none was
     * saved.
     */
    public void saveCiudad(String ciudad) {
        // Canoniza en la escritura.
        prefs.edit().putString(KEY_CIUDAD, canonizarCiudad(ciudad)).apply();
    }

    /**
     * Normaliza una ciudad a su forma canónica: quita el sufijo administrativo
     * tras la coma (", Cundinamarca") y el sufijo de distrito capital ("D.C.").
     */
    static String canonizarCiudad(String ciudad) {
        // A null input gives null; otherwise the text is trimmed.
        if (ciudad == null) return ciudad;
        String c = ciudad.trim();
        int coma = c.indexOf(',');
        if (coma >= 0) c = c.substring(0, coma).trim();
        // The match is case-insensitive with optional dots and spaces. "Bogotá, D.C." becomes
        // "Bogotá", and "Bogota dc" becomes "Bogota".
        return c.replaceAll("(?i)\\s+d\\.?\\s*c\\.?\\s*$", "").trim();
    }

    public void saveLocation(double lat, double lng) {
        prefs.edit()
                .putFloat(KEY_LAT, (float) lat)
                .putFloat(KEY_LNG, (float) lng)
                .putLong(KEY_LOC_TIME, System.currentTimeMillis())
                .apply();
    }

    /**
     * Retorna [lat, lng] sólo si la ubicación fue obtenida hace menos de 4 horas.
     * Retorna null si no hay ubicación, o si ya expiró.
     */
    public double[] getLocation() {
        // A timestamp of 0 means it was never saved. The TTL is 4 h = 14,400,000 ms.
        long loadedAt = prefs.getLong(KEY_LOC_TIME, 0L);
        if (loadedAt == 0L || System.currentTimeMillis() - loadedAt > LOC_MAX_AGE_MS) return null;
        // Float.MIN_VALUE marks a missing value; only lat is checked for it. Values come back at
        // float precision.
        float lat = prefs.getFloat(KEY_LAT, Float.MIN_VALUE);
        float lng = prefs.getFloat(KEY_LNG, Float.MIN_VALUE);
        if (lat == Float.MIN_VALUE) return null;
        return new double[]{ lat, lng };
    }

    /** True si hay ubicación fresca (menos de 4h). */
    public boolean hasRecentLocation() {
        return getLocation() != null;
    }

    // ── Sesión de visitante ────────────────────────────────────────────────

    public String getSessionId() {
        return prefs.getString(KEY_SESSION, null);
    }

    public void saveSessionId(String id) {
        prefs.edit().putString(KEY_SESSION, id).apply();
    }

    /** Devuelve el session_id existente o genera uno nuevo y lo guarda. */
    public String getOrCreateSessionId() {
        String id = prefs.getString(KEY_SESSION, null);
        // An empty stored id is treated as missing. apply() writes asynchronously, but later reads
        // in this process already see the id.
        if (id == null || id.isEmpty()) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_SESSION, id).apply();
        }
        return id;
    }

    /**
     * Fuerza una sesión nueva ignorando la existente.
     *
     * @return El nuevo session_id generado
     */
    public String resetSessionId() {
        String nuevaId = UUID.randomUUID().toString();
        prefs.edit().putString(KEY_SESSION, nuevaId).apply();
        return nuevaId;
    }

    // ── Autenticación ─────────────────────────────────────────────────────

    public boolean isLoggedIn()    { return userPrefs.getString(KEY_USER_TOKEN, null) != null; }
    /**
     * Login state depends only on whether a token is present in PREFS_USER.
     */
    public String  getUserToken()  { return userPrefs.getString(KEY_USER_TOKEN,  null); }
    public String  getUserId()     { return userPrefs.getString(KEY_USER_ID,     null); }
    public String  getUserNombre() { return userPrefs.getString(KEY_USER_NOMBRE, null); }
    public String  getUserEmail()  { return userPrefs.getString(KEY_USER_EMAIL,  null); }
    public String  getUserPlan()   { return userPrefs.getString(KEY_USER_PLAN,   "free"); }

    /** Actualiza el plan local. */
    public void saveUserPlan(String plan) {
        userPrefs.edit().putString(KEY_USER_PLAN, plan != null ? plan : "free").apply();
    }

    public String getUserPhoto() { return userPrefs.getString(KEY_USER_PHOTO, null); }

    public void saveUserPhoto(String photoUrl) {
        userPrefs.edit().putString(KEY_USER_PHOTO, photoUrl).apply();
    }

    public String getNequiPhone() { return userPrefs.getString(KEY_NEQUI_PHONE, ""); }

    public void saveNequiPhone(String phone) {
        // Only exactly 10 characters are accepted. Other input is ignored and the previous number
        // stays.
        if (phone == null || phone.length() != 10) return;
        userPrefs.edit().putString(KEY_NEQUI_PHONE, phone).apply();
    }

    /**
     * Guarda el msg_id y datos del pago pendiente en cache local.
     */
    public void savePagoPendiente(String msgId, int monto, int lugarId) {
        // An empty msgId stores nothing; the timestamp starts the one-hour TTL.
        if (msgId == null || msgId.isEmpty()) return;
        userPrefs.edit()
                .putString(KEY_PAGO_MSGID, msgId)
                .putInt(KEY_PAGO_MONTO, monto)
                .putInt(KEY_PAGO_LUGAR, lugarId)
                .putLong(KEY_PAGO_TS, System.currentTimeMillis())
                .apply();
    }

    /** Limpia el pago pendiente. */
    public void clearPagoPendiente() {
        userPrefs.edit()
                .remove(KEY_PAGO_MSGID)
                .remove(KEY_PAGO_MONTO)
                .remove(KEY_PAGO_LUGAR)
                .remove(KEY_PAGO_TS)
                .apply();
    }

    /** Devuelve el msg_id del pago pendiente si no ha expirado (< 1h), o null. */
    public String getPagoPendienteMsgId() {
        long ts = userPrefs.getLong(KEY_PAGO_TS, 0L);
        // 1 h = 3,600,000 ms; an expired entry reads as null but is not removed.
        if (ts == 0L || System.currentTimeMillis() - ts > PAGO_PEND_TTL_MS) return null;
        String id = userPrefs.getString(KEY_PAGO_MSGID, null);
        return (id != null && !id.isEmpty()) ? id : null;
    }

    /**
     * These two do not check the TTL and return 0 when absent.
     */
    public int getPagoPendienteMonto() { return userPrefs.getInt(KEY_PAGO_MONTO, 0); }
    public int getPagoPendienteLugar() { return userPrefs.getInt(KEY_PAGO_LUGAR, 0); }

    /** Body JSON crudo cacheado de tarjetas activas, o null si no hay. */
    public String getTarjetasCache() { return userPrefs.getString(KEY_TARJETAS_CACHE, null); }

    /** true si el cache de tarjetas tiene menos de 5 min. */
    public boolean isTarjetasCacheFresh() {
        long ts = userPrefs.getLong(KEY_TARJETAS_TS, 0L);
        // With no timestamp, ts is 0, so the cache reads as stale.
        return System.currentTimeMillis() - ts < TARJETAS_TTL_MS;
    }

    /** Guarda el body JSON de tarjetas activas y reinicia su TTL. */
    public void saveTarjetasCache(String bodyJson) {
        userPrefs.edit()
                .putString(KEY_TARJETAS_CACHE, bodyJson)
                .putLong(KEY_TARJETAS_TS, System.currentTimeMillis())
                .apply();
    }

    public void saveUserAuth(String token, String userId, String nombre, String email, String plan) {
        userPrefs.edit()
                .putString(KEY_USER_TOKEN,  token)
                .putString(KEY_USER_ID,     userId)
                .putString(KEY_USER_NOMBRE, nombre)
                .putString(KEY_USER_EMAIL,  email)
                .putString(KEY_USER_PLAN,   plan != null ? plan : "free")
                .apply();
    }

    public void clearUserAuth() {
        // Clears the whole PREFS_USER file: auth, Nequi phone, pending payment and card cache.
        userPrefs.edit().clear().apply();
    }

    // ── Mensaje de contexto ────────────────────────────────────────────────

    /**
     * Genera un mensaje de contexto con los datos del onboarding.
     */
    public String buildContextMessage() {
        int    hijos  = getHijos();
        String edades = getEdades();
        String ciudad = getCiudad();

        StringBuilder sb = new StringBuilder("Hola!");

        // Ages are included only when there is at least one child. For example, 2, "3 y 5" and
        // "Cali" give "Hola! Tengo 2 hijos de 3 y 5 años y vivo en Cali. Busco planes."
        if (hijos > 0) {
            sb.append(" Tengo ").append(hijos).append(hijos == 1 ? " hijo" : " hijos");
            if (edades != null && !edades.isEmpty()) {
                sb.append(" de ").append(edades).append(" años");
            }
        }

        if (ciudad != null && !ciudad.isEmpty()) {
            sb.append(hijos > 0 ? " y vivo en " : " Vivo en ").append(ciudad);
        }

        // With no children and no city, the built text is discarded for "hola".
        if (hijos == 0 && (ciudad == null || ciudad.isEmpty())) {
            return "hola";
        }

        sb.append(". Busco planes.");
        return sb.toString();
    }
}
