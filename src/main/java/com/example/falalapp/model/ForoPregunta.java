/*
 * Holds one forum question with its author, text, category and city; respuestasCount is kept apart
 * from the respuestas list and is not computed from it.
 */
package com.example.falalapp.model;

import java.util.List;

public class ForoPregunta {
    public int id;
    public String autorId;
    public String autorNombre;
    public String texto;
    public String categoria;
    public String ciudad;
    public String estado;
    public int respuestasCount;
    public String createdAt;
    public List<ForoRespuesta> respuestas;
}
