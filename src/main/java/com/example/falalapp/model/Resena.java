package com.example.falalapp.model;

import java.util.List;

/** Reseña pública de un lugar. */
public class Resena {
    /**
     * 0 when absent, which is not a real rating.
     */
    public int estrellas;
    public String comentario;
    public String fecha;
    public String parentNombre;   // alias del padre (puede ser null)

    /** Envoltorio de la respuesta de la API. */
    public static class Lista {
        public List<Resena> resenas;
        public int total;
        /**
         * A double, separate from the per-review integer stars.
         */
        public double rating;
    }
}
