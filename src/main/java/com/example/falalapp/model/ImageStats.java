package com.example.falalapp.model;

/** Stats públicos de una foto publicada. */
public class ImageStats {
    public int vistas;
    public int comentarios;
    public int total;
    /**
     * False when omitted, so absent and not liked look the same.
     */
    public boolean liked;
}
