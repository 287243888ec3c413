/*
 * Fills an edit form's Compose state from one card, picked by id out of a fetched list, so the
 * screen shows the stored values. The caller owns every state holder passed in, and this callback
 * only writes to them. Scalar fields are overwritten, using defaults when the card has no value.
 * List and map fields are only added to.
 */
package com.example.falalapp.ui.screen

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.example.falalapp.model.Tarjeta
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

// ─── Callback para cargar tarjeta al editar ───────────────────────────────
class TarjetaListCallback(
    private val loading: MutableState<Boolean>, private val tarjetaId: String,
    private val tipo: MutableState<String>, private val nombre: MutableState<String>,
    private val descripcion: MutableState<String>, private val descripcionLarga: MutableState<String>,
    private val categorias: SnapshotStateList<String>, private val etiquetas: SnapshotStateList<String>,
    private val generoDirigido: MutableState<String>, private val edadMin: MutableState<String>,
    private val edadMax: MutableState<String>, private val ciudad: MutableState<String>,
    private val zona: MutableState<String>, private val direccion: MutableState<String>,
    private val referencias: MutableState<String>, private val telefono: MutableState<String>,
    private val whatsapp: MutableState<String>, private val email: MutableState<String>,
    private val instagram: MutableState<String>, private val facebook: MutableState<String>,
    private val web: MutableState<String>, private val horarios: SnapshotStateMap<String, Triple<Boolean,String,String>>,
    private val precio: MutableState<String>, private val servicios: SnapshotStateList<String>,
    private val actividades: SnapshotStateList<String>, private val instalaciones: SnapshotStateList<String>,
    private val seguridadPersonal: MutableState<Boolean>, private val seguridadCamaras: MutableState<Boolean>,
    private val seguridadPrimeros: MutableState<Boolean>, private val seguridadZonaSegura: MutableState<Boolean>,
    private val comWifi: MutableState<Boolean>, private val comCafeteria: MutableState<Boolean>,
    private val comZonaEspera: MutableState<Boolean>, private val comEstacionamiento: MutableState<Boolean>,
    private val requiereReserva: MutableState<Boolean>, private val linkReserva: MutableState<String>,
    private val metodoReserva: MutableState<String>, private val portadaUrl: MutableState<String>,
    private val galleryUrls: SnapshotStateList<String>, private val videoThumb: MutableState<String>
) : Callback<List<Tarjeta>> {
    // Loading is cleared before the lookup so the flag falls even when the early return below
    // fires.
    override fun onResponse(c: Call<List<Tarjeta>>, r: Response<List<Tarjeta>>) {
        loading.value = false
        // The card is found by scanning the list. An error response, whose body() is null, is
        // handled like no match and leaves every field untouched.
        val t = r.body()?.firstOrNull { it.id == tarjetaId } ?: return
        // A null type falls back to "lugar" and a null name to empty text, so the form never holds
        // null.
        tipo.value = t.tipo ?: "lugar"; nombre.value = t.nombre ?: ""
        descripcion.value = t.descripcion ?: ""; descripcionLarga.value = t.descripcion_larga ?: ""
        // List fields are merged, not replaced. A value is appended only if absent, so existing
        // entries stay, no duplicate is added and first-seen order is kept.
        t.categorias?.forEach { if (!categorias.contains(it)) categorias.add(it) }
        t.etiquetas?.forEach { if (!etiquetas.contains(it)) etiquetas.add(it) }
        generoDirigido.value = t.genero_dirigido ?: "ambos"
        // Ages of zero or below show as an empty field. For example, 0 gives "" and 12 gives "12".
        edadMin.value = if (t.edadMin > 0) t.edadMin.toString() else ""
        edadMax.value = if (t.edadMax > 0) t.edadMax.toString() else ""
        ciudad.value       = t.ubicacion?.ciudad ?: ""
        zona.value         = t.ubicacion?.zona ?: ""
        direccion.value    = t.ubicacion?.direccion ?: ""
        referencias.value  = t.ubicacion?.referencias ?: ""
        // Only the first phone and first WhatsApp number are used; any further ones are dropped.
        telefono.value     = t.contacto?.telefonos?.firstOrNull() ?: ""
        whatsapp.value     = t.contacto?.whatsapps?.firstOrNull() ?: ""
        email.value        = t.contacto?.email ?: ""
        instagram.value    = t.contacto?.instagram ?: ""
        facebook.value     = t.contacto?.facebook ?: ""
        web.value          = t.contacto?.web ?: ""
        // Each schedule with a day marks that day open, defaulting missing times to 08:00 and
        // 18:00. Entries without a day are skipped, and days not listed keep whatever the map
        // already held.
        t.horarios?.forEach { h -> h.dia?.let { horarios[it] = Triple(true, h.apertura ?: "08:00", h.cierre ?: "18:00") } }
        // A starting price above zero is truncated to a whole number, so 12.9 becomes "12". Null
        // or zero gives an empty field, and the !! only runs after precios was seen non-null.
        precio.value = if ((t.precios?.desde ?: 0.0) > 0) t.precios!!.desde.toLong().toString() else ""
        t.servicios?.forEach { if (!servicios.contains(it)) servicios.add(it) }
        t.actividades?.forEach { if (!actividades.contains(it)) actividades.add(it) }
        t.instalaciones?.forEach { if (!instalaciones.contains(it)) instalaciones.add(it) }
        // The safety, parent-comfort and booking blocks only overwrite their fields when the block
        // is present. A missing block leaves the earlier values as they were.
        t.seguridad?.let { s ->
            seguridadPersonal.value   = s.personal_capacitado
            seguridadCamaras.value    = s.camaras
            seguridadPrimeros.value   = s.primeros_auxilios
            seguridadZonaSegura.value = s.zona_segura
        }
        t.comodidades_padres?.let { c ->
            comWifi.value           = c.wifi
            comCafeteria.value      = c.cafeteria
            comZonaEspera.value     = c.zona_espera
            comEstacionamiento.value= c.estacionamiento
        }
        t.reservas?.let { r ->
            requiereReserva.value = r.requiere_reserva
            linkReserva.value     = r.link_reserva ?: ""
            metodoReserva.value   = r.metodo ?: ""
        }
        portadaUrl.value = t.portadaUrl ?: ""
        // Gallery URLs merge the same way as the other lists.
        t.imagenes?.galeria?.forEach { if (!galleryUrls.contains(it)) galleryUrls.add(it) }
        videoThumb.value = t.primerThumbnail ?: ""
    }
    // On a network or parsing failure only loading is cleared, and the form state stays unchanged.
    override fun onFailure(c: Call<List<Tarjeta>>, t: Throwable) { loading.value = false }
}
