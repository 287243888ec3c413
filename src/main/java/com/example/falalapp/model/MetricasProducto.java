/*
 * Holds product usage metrics for one date range: a Periodo with string bounds, a Resumen of
 * totals and averages, and a historial with one Dia per date.
 */
package com.example.falalapp.model;

import java.util.List;

public class MetricasProducto {

    public Periodo periodo;
    public Resumen resumen;
    public List<Dia> historial;

    public static class Periodo {
        public String desde;
        public String hasta;
    }

    public static class Resumen {
        public int    dispositivos;
        public int    usuarios_registrados;
        /**
         * Averages and per-session rates are doubles, while counts are ints.
         */
        public double dau_promedio;
        public int    mau;
        public int    sesiones;
        /**
         * The total time is a long in seconds, while the per-session average is an int.
         */
        public long   tiempo_total_seg;
        public int    duracion_promedio_seg;
        public int    preguntas_totales;
        public double preguntas_por_sesion;
        public int    videos_totales;
        public double videos_por_sesion;
        public int    contactos_totales;
        public int    card_views_totales;
    }

    public static class Dia {
        public String fecha;
        public int sesiones;
        public int usuarios_activos;
        public int preguntas;
        public int videos;
        public int contactos;
        public int duracion_promedio_seg;
    }
}
