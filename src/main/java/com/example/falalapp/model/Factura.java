package com.example.falalapp.model;

/** Factura electrónica. */
public class Factura {
    public int id;
    public String tipo;
    public String concepto;
    public String referencia;        // referencia del pago
    public int    baseGravable;      // monto neto gravable
    public int    iva;
    public int    monto;             // total cobrado al usuario
    public String numeroFactus;
    public String cufe;
    public String pdfUrl;
    public String xmlUrl;
    public String estado;
    public String createdAt;

    /**
     * An exact, case-sensitive match; a null estado gives false.
     */
    public boolean emitida() { return "emitida".equals(estado); }
}
