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
}
