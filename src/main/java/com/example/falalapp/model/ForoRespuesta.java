/*
 * Holds one forum answer, linked to its question through preguntaId, with an utiles counter.
 */
package com.example.falalapp.model;

public class ForoRespuesta {
    public int id;
    public int preguntaId;
    public String autorId;
    public String autorNombre;
    public String texto;
    public int utiles;
    public String estado;
    public String createdAt;
}
