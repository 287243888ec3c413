package com.example.falalapp.model;

import java.util.List;

/** Respuesta del bot del orientador Falal. */
public class ChatResponse {
    public List<String> mensajes;
    public String accion;
    /** Lugar sugerido, como Object genérico. */
    public Object lugar;
    /**
     * Elements stay untyped; Gson builds maps or primitives for each entry.
     */
    public List<Object> categorias;
}
