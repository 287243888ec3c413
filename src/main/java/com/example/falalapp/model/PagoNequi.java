/*
 * Holds one Nequi payment bound from snake_case JSON through Gson; Respuesta wraps a list of
 * payments with a total.
 */
package com.example.falalapp.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Pago realizado por Nequi.
 */
public class PagoNequi {
    @SerializedName("transaction_id") public String transactionId;
    @SerializedName("lugar_id")       public Integer lugarId;
    @SerializedName("message_id")     public String messageId;
    public String tipo;
    public int monto;
    public String estado;
    @SerializedName("created_at")     public String createdAt;
    @SerializedName("acreditado_at")  public String acreditadoAt;
    @SerializedName("ultimo_error")   public String ultimoError;

    /**
     * Both checks are exact, case-sensitive matches on estado. A null or any other state allows
     * neither action, and so does Pendiente with a capital P.
     */
    public boolean puedeCancelar() { return "pendiente".equals(estado); }
    public boolean puedeReversar() { return "aprobado".equals(estado); }

    /** Envoltorio de la respuesta de la API. */
    public static class Respuesta {
        public List<PagoNequi> data;
        public int total;
    }
}
