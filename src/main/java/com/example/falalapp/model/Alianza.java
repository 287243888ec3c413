/*
 * Holds one alianza with coupon, discount, date strings and an optional lugar; descuentoPct and
 * lugarId are Integer, so they can be null.
 */
package com.example.falalapp.model;

public class Alianza {
    public int id;
    public String titulo;
    public String descripcion;
    public String imagenUrl;
    public String cupon;
    public Integer descuentoPct;
    public String descuentoDetalle;
    public String fechaInicio;
    public String fechaFin;
    public Integer lugarId;
    public String lugarNombre;
    public String estado;
    public String createdAt;
}
