package com.example.falalapp.model;

/**
 * Banner promocional.
 */
public class BannerPromocional {
    /**
     * A primitive boolean, so the banner counts as inactive when the field is absent.
     */
    public boolean activo;
    public String imagenUrl;
    /** URL a la que te lleva al tocar el banner */
    public String link;
    /** Texto alternativo/descriptivo */
    public String texto;
}
