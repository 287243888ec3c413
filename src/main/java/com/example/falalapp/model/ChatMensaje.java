/*
 * Holds one message of a conversation, with flags for sender side and read state.
 */
package com.example.falalapp.model;

public class ChatMensaje {
    public String id;
    public String conversacionId;
    public String texto;
    public String createdAt;
    public boolean deDueno;
    public boolean leido;
}
