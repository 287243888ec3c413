package com.example.falalapp.model;

/** Categoría de un lugar: la API la manda como texto o como objeto {id, nombre}. */
public class Categoria {
    public String id;
    public String nombre;

    public Categoria(String id, String nombre) {
        this.id = id;
        this.nombre = nombre;
    }
}
