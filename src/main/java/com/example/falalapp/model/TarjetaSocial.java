/*
 * Holds per-card social counters: views, video views, likes, comments and contacts.
 */
package com.example.falalapp.model;

/** Métricas sociales por tarjeta. */
public class TarjetaSocial {
    public int vistas;
    public int videoVistas;
    public int likes;
    public int comentarios;
    public int contactos;
}
