/*
 * Holds one tarjeta as public fields, some named in snake_case and some in camelCase. Nested
 * groups cover location, prices, contact, schedules, media, safety, parent amenities, bookings and
 * ad metrics. Null-checked getters read the cover image and the first video. It also nests the
 * Nequi payment shapes: the gold and lugar payment requests, the reply with messageId and the
 * status reply.
 */
package com.example.falalapp.model;

import java.util.List;

/** Modelo correspondiente al JSON del tipo Tarjeta */
public class Tarjeta {

    public String id;
    public String slug;
    public String parentUserId;
    public String nombre;
    public String estado;
    public String tipo;
    public List<String> categorias;
    public List<String> etiquetas;
    public String descripcion;
    public String descripcion_larga;

    public Ubicacion ubicacion;
    public Precios precios;
    public Contacto contacto;
    public List<Horario> horarios;
    public Imagenes imagenes;
    public List<Video> videos;

    /**
     * The age bounds are flat ints here rather than a nested object, and absent values read 0.
     */
    public int edadMin;
    public int edadMax;
    public List<String> actividades;
    public String genero_dirigido;

    public Seguridad seguridad;
    public ComodidadesPadres comodidades_padres;

    public List<String> servicios;
    public List<String> intereses;
    public List<String> instalaciones;

    public Reservas reservas;

    public int views;
    public int clicks;
    public String createdAt;
    public String updatedAt;

    /**
     * Ad state: pautado marks a paid card, and the budget, spent and balance amounts are separate
     * doubles that no code here ties together.
     */
    public boolean pautado;
    public double presupuesto_total;
    public double gastado_pauta;
    public double saldo_pauta;
    public double valor_por_contacto;

    /**
     * This block carries its own pautado, saldo_pauta and valor_por_contacto, read independently
     * of the top-level fields with the same names.
     */
    public Metricas metricas;

    // ===============================
    //   Sub-objetos
    // ===============================

    public static class Ubicacion {
        public String ciudad;
        public String zona;
        public String direccion;
        public String referencias;
        /**
         * Coordinates are strings, so parsing them is up to the caller.
         */
        public String lat;
        public String lng;
    }

    public static class Precios {
        public String moneda;
        /**
         * Here desde is a double, whereas in Lugar.Precios it is a long.
         */
        public double desde;
    }

    public static class Contacto {
        /**
         * Phones and WhatsApp numbers are lists here, where Lugar.Contacto holds single strings.
         */
        public List<String> telefonos;
        public List<String> whatsapps;
        public String email;
        public String web;
        public String facebook;
        public String instagram;
    }

    public static class Horario {
        public String dia;
        public String apertura;
        public String cierre;
    }

    public static class Video {
        public String url;
        public String hlsUrl;
        public String thumbnail;
        public String orientacion; // 'vertical' | 'horizontal'
    }

    public static class Imagenes {
        public String portada;
        public List<String> galeria;
    }

    public static class Seguridad {
        public boolean personal_capacitado;
        public boolean camaras;
        public boolean zona_segura;
        public boolean primeros_auxilios;
    }

    public static class ComodidadesPadres {
        public boolean estacionamiento;
        public boolean cafeteria;
        public boolean zona_espera;
        public boolean wifi;
    }

    public static class Reservas {
        public boolean requiere_reserva;
        public String metodo;
        public String link_reserva;
    }

    public static class Metricas {
        public double cpa;
        public double cpc;
        public double cpm;
        public double ctr;
        public double roas;
        public double tasa_conversion;
        public double ingreso_estimado;
        public double saldo_pauta;
        public double gastado;
        public double presupuesto_diario;
        public double gasto_hoy;
        public double cap_default;
        public int views;
        public int views_card;
        public int views_video;
        public int clicks;
        public int impresiones;
        public int likes;
        public int comentarios;
        public int chats;
        public int contactos;
        public double valor_por_contacto;
        /**
         * costo_view and costo_click are ints, while the other cost figures in this class are
         * doubles.
         */
        public int costo_view;
        public int costo_click;
        public boolean pautado;
        public String id;
        public String slug;
        public String nombre;
    }

    // ===============================
    //   Getters
    // ===============================

    public String getPortadaUrl() {
        // Returns null when imagenes is missing; otherwise returns portada, which may itself be
        // null.
        return (imagenes != null) ? imagenes.portada : null;
    }

    /** URL (mp4 progresivo) del primer video, o null si no hay videos. */
    public String getPrimerVideoUrl() {
        return (videos != null && !videos.isEmpty()) ? videos.get(0).url : null;
    }

    public String getPrimerHlsUrl() {
        // Uses the same guard as the mp4 getter and returns the first video's hlsUrl. If that
        // video has no hlsUrl the result is null, with no fallback to url.
        return (videos != null && !videos.isEmpty()) ? videos.get(0).hlsUrl : null;
    }

    public String getPrimerThumbnail() {
        // Prefers the first video's thumbnail. With null or empty videos, or a null thumbnail, it
        // falls back to getPortadaUrl, so the result is null only when both are absent; an
        // empty-string thumbnail is still returned.
        return (videos != null && !videos.isEmpty() && videos.get(0).thumbnail != null)
            ? videos.get(0).thumbnail
            : getPortadaUrl();
    }

    // ===========================================================
    // ================ MODELOS PARA PAGO NEQUI ==================
    // ===========================================================

    /** Request para pagar Card Gold */
    public static class NequiPagoGoldRequest {
        /**
         * The amount is an int here, while NequiEstadoResponse reads it as a Double.
         */
        public int monto;
        public String telefono;

        public NequiPagoGoldRequest(int monto, String telefono) {
            this.monto = monto;
            this.telefono = telefono;
        }
    }

    /** Request para pagar un lugar */
    public static class NequiPagoLugarRequest {
        /**
         * Adds the target lugarId to the same amount and phone fields as the gold request.
         */
        public int lugarId;
        public int monto;
        public String telefono;

        public NequiPagoLugarRequest(int lugarId, int monto, String telefono) {
            this.lugarId = lugarId;
            this.monto = monto;
            this.telefono = telefono;
        }
    }

    /** Respuesta inicial al crear pago Nequi (messageId) */
    public static class NequiPagoResponse {
        public String messageId;
    }

    /** Respuesta al consultar estado del pago */
    public static class NequiEstadoResponse {
        public String estado;
        /**
         * This is a boxed Double, so a status reply without an amount leaves it null instead of
         * 0.0.
         */
        public Double monto;
    }
}
