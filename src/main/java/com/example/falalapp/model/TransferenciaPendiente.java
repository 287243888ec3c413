package com.example.falalapp.model;

/** Transferencia de negocio pendiente de confirmación por el receptor. */
public class TransferenciaPendiente {
    public String id;
    public int lugarId;
    public String lugarNombre;
    public String fromUserId;
    public String fromUserNombre;
    public String toUserId;
    public String toEmail;
    public String estado;
    public String createdAt;
    /**
     * A raw string; parse it before comparing with the current time.
     */
    public String expiresAt;
    /** Teléfono del remitente, si el servidor lo envía. */
    public String fromTelefono;
    /** Imagen animada (GIF) del lugar, si la tiene. */
    public String lugarGifUrl;
    /** Métricas de la tarjeta que se transfiere; null si el servidor no las envía. */
    public Metricas tarjetaMetrics;

    /** Lo que la tarjeta lleva consigo al transferirse. */
    public static class Metricas {
        public int saldo;
        public int interacciones;
        public int cobradas;
        public int recargas;
    }
}
