/*
 * Builds the message sent to the bot. A constructor sets the session and the text, and optionally
 * the id of the tapped button. withLocation and withCiudad then add context by changing this
 * instance and returning it, so calls can be chained.
 */
package com.example.falalapp.model;

import com.google.gson.annotations.SerializedName;

/** Mensaje a enviar al bot del orientador Falal. */
public class ChatRequest {
    @SerializedName("sessionId")
    private String sessionId;

    @SerializedName("mensaje")
    private String mensaje;

    @SerializedName("lat")
    private Double lat;

    @SerializedName("lng")
    private Double lng;

    @SerializedName("ciudad")
    private String ciudad;

    // ID del botón que el usuario tocó
    @SerializedName("accionId")
    private String accionId;

    public ChatRequest(String sessionId, String mensaje) {
        this.sessionId = sessionId;
        this.mensaje = mensaje;
    }

    public ChatRequest(String sessionId, String mensaje, String accionId) {
        this.sessionId = sessionId;
        this.mensaje = mensaje;
        this.accionId = accionId;
    }

    /**
     * The primitive arguments are boxed into the Double fields, which stay null until this is
     * called.
     */
    public ChatRequest withLocation(double lat, double lng) {
        this.lat = lat; this.lng = lng; return this;
    }

    public ChatRequest withCiudad(String ciudad) {
        this.ciudad = ciudad; return this;
    }
}
