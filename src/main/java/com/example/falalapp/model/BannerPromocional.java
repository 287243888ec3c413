package com.example.falalapp.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Banner promocional.
 */
public class BannerPromocional {
    /**
     * A primitive boolean, so the banner counts as inactive when the field is absent.
     */
    public boolean activo;
    public String imagenUrl;
    /** Imágenes del carrusel; vacía cuando el banner trae una sola imagenUrl */
    public List<String> imagenUrls = new ArrayList<>();
    /** URL a la que te lleva al tocar el banner */
    public String link;
    /** Texto alternativo/descriptivo */
    public String texto;
}
