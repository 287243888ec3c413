package com.example.falalapp.model;

/** Stats públicos de un video. */
public class VideoStats {
    public int vistas;
    public int comentarios;
    public int total;
    /**
     * False when omitted, so absent and not liked look the same.
     */
    public boolean liked;
}
