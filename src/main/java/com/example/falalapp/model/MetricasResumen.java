/*
 * Holds the dashboard summary in three views over a window of periodo_dias days: totals for all
 * cards, one row per card, and a dated series. Paid counts sit beside the overall counts in
 * matching _pago fields, for example views and views_pago.
 */
package com.example.falalapp.model;

import java.util.List;

/** Resumen de métricas del dashboard. */
public class MetricasResumen {
    public Totales totales;
    public List<TarjetaResumen> porTarjeta;
    public List<SeriePunto> serie;
    public int periodo_dias;

    public static class Totales {
        public int tarjetas;
        public int pautadas;
        /**
         * Money values are doubles, while counters are ints.
         */
        public double presupuesto;
        public double gastado;
        public double saldo;
        public int views;
        public int views_pago;
        public int impresiones;
        public int impresiones_pago;
        public int likes;
        public int comentarios;
        public int chats;
        public int contactos;
        public int contactos_pago;
        /**
         * These ratios arrive ready-made; nothing here derives them from the counts.
         */
        public double cpa;
        public double ctr;
        public double roas;
        public double ingreso_estimado;
        public double tasa_conversion;
    }
    public static class TarjetaResumen {
        public String id;
        public String nombre;
        public boolean pautado;
        public int impresiones;
        public int contactos;
        public double gastado;
        public double saldo;
        public double roas;
    }
    public static class SeriePunto {
        /**
         * The date is kept as a string, one per point in the series.
         */
        public String fecha;
        public int views;
        public int views_pago;
        public int impresiones;
        public int impresiones_pago;
        public int contactos;
        public int contactos_pago;
        public double gasto;
    }
}
