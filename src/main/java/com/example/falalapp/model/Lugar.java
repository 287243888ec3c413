/*
 * Holds one lugar as read from JSON through Gson. @SerializedName binds snake_case keys to
 * camelCase fields, and fields without the annotation match by their own names. Nested static
 * classes group location, prices, images, contact, ratings, recommended age and videos, and each
 * is read through getters. A few accessors derive flags or labels from raw strings: isVerificado,
 * getTipoLabel, and getBestUrl, isVertical and isHorizontal on videos. Detalle is a separate
 * wrapper for the slug lookup and keeps the whole lugar as an untyped map.
 */
package com.example.falalapp.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

/**
 * Modelo correspondiente al JSON de un lugar.
 */
public class Lugar {

    private int id;
    private String nombre;
    private String slug;
    private String tipo;

    /**
     * This is a primitive boolean, so when es_salud is missing it reads false rather than null.
     */
    @SerializedName("es_salud")
    private boolean esSalud;

    @SerializedName("estado_verificacion")
    private String estadoVerificacion;

    @SerializedName("descripcion_corta")
    private String descripcionCorta;

    @SerializedName("descripcion_larga")
    private String descripcionLarga;

    @SerializedName("tracking_url")
    private String trackingUrl;

    /**
     * This field has no annotation, so the JSON key must be exactly ownerId, unlike the snake_case
     * keys owner_avatar_url and owner_nombre below.
     */
    private String ownerId;

    @SerializedName("owner_avatar_url")
    private String ownerAvatarUrl;

    @SerializedName("owner_nombre")
    private String ownerNombre;

    private List<String> categorias;
    private List<String> etiquetas;
    private List<String> servicios;
    private List<String> actividades;

    @SerializedName("edad_recomendada")
    private EdadRecomendada edadRecomendada;

    private Ubicacion ubicacion;
    private Precios precios;
    private Imagenes imagenes;
    private Contacto contacto;
    private Valoraciones valoraciones;

    private String video;
    private List<VideoItem> videos;

    /**
     * The annotation repeats the field name, so it binds the same key videoIndex; when the key is
     * missing it reads 0.
     */
    @SerializedName("videoIndex")
    private int videoIndex;

    @SerializedName("retarget")
    private boolean retarget;

    /**
     * When the key is missing it reads 0, which cannot be told apart from an explicit tier 0.
     */
    @SerializedName("retargetTier")
    private int retargetTier;

    // ====== CLASES INTERNAS ======

    public static class EdadRecomendada {
        private int min;
        private int max;

        public int getMin() { return min; }
        public int getMax() { return max; }
    }

    public static class Ubicacion {
        private String ciudad;
        private String zona;
        private String direccion;
        private String referencias;
        /**
         * Coordinates are kept as strings, so callers must parse them and handle null or
         * non-numeric text themselves.
         */
        private String lat;
        private String lng;

        public String getCiudad() { return ciudad; }
        public String getZona() { return zona; }
        public String getDireccion() { return direccion; }
        public String getReferencias() { return referencias; }
        public String getLat() { return lat; }
        public String getLng() { return lng; }
    }

    public static class Precios {
        /**
         * This is an integral long, so it holds no fractions, and a missing value reads 0.
         */
        private long desde;
        private String moneda;
        private List<Detalle> detalle;

        public long getDesde() { return desde; }
        /**
         * Falls back to COP when no currency was sent, so the result is never null; an empty
         * string is still returned as is.
         */
        public String getMoneda() { return moneda != null ? moneda : "COP"; }
        public List<Detalle> getDetalle() { return detalle; }

        public static class Detalle {
            private String nombre;
            private long precio;
            private String descripcion;
            public String getNombre() { return nombre; }
            public long getPrecio() { return precio; }
            public String getDescripcion() { return descripcion; }
        }
    }

    public static class Imagenes {
        private String portada;
        private List<String> galeria;

        public String getPortada() { return portada; }
        public List<String> getGaleria() { return galeria; }
    }

    public static class Contacto {
        private String telefono;
        private String whatsapp;
        private String email;
        private String facebook;
        private String instagram;
        @SerializedName("sitio_web")
        private String sitioWeb;

        public String getEmail() { return email; }
        public String getFacebook() { return facebook; }
        public String getTelefono() { return telefono; }
        public String getWhatsapp() { return whatsapp; }
        public String getInstagram() { return instagram; }
        public String getSitioWeb() { return sitioWeb; }
    }

    public static class Valoraciones {
        /**
         * Both values default to zero when absent, so a lugar without reviews shows rating 0.0 and
         * a count of 0.
         */
        private double rating;
        @SerializedName("total_reviews")
        private int totalReviews;

        public double getRating() { return rating; }
        public int getTotalReviews() { return totalReviews; }
    }

    public static class VideoItem {
        private String url;
        @SerializedName("hlsUrl")
        private String hlsUrl;
        private String thumbnail;
        private String orientacion; // 'vertical' | 'horizontal'

        public String getUrl() { return url; }
        public String getHlsUrl() { return hlsUrl; }
        public String getThumbnail() { return thumbnail; }
        public String getOrientacion() { return orientacion; }

        /** URL preferida: HLS si existe, sino url */
        public String getBestUrl() { return hlsUrl != null && !hlsUrl.isEmpty() ? hlsUrl : url; }
        /**
         * The literal is the receiver, so the check is null-safe and ignores case; for example
         * VERTICAL gives true. A null value or any other orientation makes both isVertical and
         * isHorizontal false.
         */
        public boolean isVertical()   { return "vertical".equalsIgnoreCase(orientacion); }
        public boolean isHorizontal() { return "horizontal".equalsIgnoreCase(orientacion); }
    }

    /** Respuesta del detalle por slug: el lugar completo como mapa, {"lugar": {...}}. */
    public static class Detalle {
        /**
         * This is an untyped map, so nested values come back as Gson's generic types, by default
         * numbers as Double and objects as maps, and not as the typed classes above.
         */
        public Map<String, Object> lugar;
    }

    // ====== GETTERS ======

    public int getId() { return id; }
    public String getNombre() { return nombre; }
    public String getSlug() { return slug; }
    public String getTipo() { return tipo; }

    public boolean isEsSalud() { return esSalud; }
    public String getEstadoVerificacion() { return estadoVerificacion; }

    /** true si es profesional o servicio con verificación aprobada */
    public boolean isVerificado() {
        // Both conditions must hold: tipo is profesional or servicio, and estadoVerificacion is
        // exactly aprobado. For example, a curso marked aprobado gives false, and a null field
        // gives false without throwing.
        return ("profesional".equals(tipo) || "servicio".equals(tipo))
            && "aprobado".equals(estadoVerificacion);
    }

    /** Etiqueta legible del tipo de lugar */
    public String getTipoLabel() {
        // A null tipo gives an empty label, and profesional and servicio share one label. Any
        // unlisted value, such as parque, falls to Lugar, and so does a different case such as
        // Curso, because matching is case-sensitive.
        if (tipo == null) return "";
        switch (tipo) {
            case "profesional": case "servicio": return "Profesional";
            case "curso":    return "Curso";
            case "evento":   return "Evento";
            case "alianza":  return "Alianza";
            default:         return "Lugar";
        }
    }
    public String getDescripcionCorta() { return descripcionCorta; }
    public String getDescripcionLarga() { return descripcionLarga; }
    public String getTrackingUrl() { return trackingUrl; }
    public String getOwnerId() { return ownerId; }
    public String getOwnerAvatarUrl() { return ownerAvatarUrl; }
    public String getOwnerNombre() { return ownerNombre; }

    /**
     * The lists are returned as held, so they are null when their key was absent, and any change a
     * caller makes affects this object.
     */
    public List<String> getCategorias() { return categorias; }
    public List<String> getEtiquetas() { return etiquetas; }
    public List<String> getServicios() { return servicios; }
    public List<String> getActividades() { return actividades; }

    public EdadRecomendada getEdadRecomendada() { return edadRecomendada; }
    public Ubicacion getUbicacion() { return ubicacion; }
    public Precios getPrecios() { return precios; }
    public Imagenes getImagenes() { return imagenes; }
    public Contacto getContacto() { return contacto; }
    public Valoraciones getValoraciones() { return valoraciones; }
    public String getVideo() { return video; }
    public List<VideoItem> getVideos() { return videos; }
    public int getVideoIndex() { return videoIndex; }

    public boolean isRetarget() { return retarget; }
    public int getRetargetTier() { return retargetTier; }
}
