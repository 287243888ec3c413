/*
 * Holds one chat thread about a lugar between its owner and a parent, with a preview of the last
 * text, the noLeidos unread count and the soyDueno flag.
 */
package com.example.falalapp.model;

public class ChatConversacion {
    public String id;
    public int lugarId;
    public String lugarNombre;
    public String ownerUserId;
    public String ownerNombre;
    public String parentNombre;
    public String estado;
    public String createdAt;
    public String ultimoMensajeAt;
    public String ultimoTexto;
    public int noLeidos;
    public String lugarSlug;
    public String lugarPortada;
    public boolean soyDueno;
}
