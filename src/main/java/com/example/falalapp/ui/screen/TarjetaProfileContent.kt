/*
 * Renders the owner's profile summary as one lazy-list item: a completeness score, a summary of
 * received reviews, and grouped tappable rows that summarise each section of the card. The class
 * keeps no state of its own; it receives snapshot lists, a map and MutableState holders from its
 * caller, reads them all at the start of Content, derives counts and short badge strings from
 * them, and hands those to CardFieldRow. The only state it writes is activeSheetState: tapping a
 * row stores a key such as "nombre" or "horarios" there, and the holder of that state decides
 * which editor opens. Content is an extension on LazyItemScope, so it can only be called from
 * inside a lazy list item.
 */
package com.example.falalapp.ui.screen

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.falalapp.model.Resena
import com.example.falalapp.model.Tarjeta
import com.example.falalapp.ui.component.PhosphorIcon
import com.example.falalapp.ui.theme.falalaBlue
import com.example.falalapp.ui.theme.textHint
import com.example.falalapp.ui.theme.textPrimary
import com.example.falalapp.ui.theme.textSecondary
import kotlin.Triple

/**
 * Every constructor parameter is a reference to a holder owned elsewhere, so edits made by other
 * screens show up here on the next recomposition. In horarios, only the Boolean first component of
 * each Triple is read, for the day count; the two strings are ignored.
 */
internal class TarjetaProfileContent(
    private val categorias: SnapshotStateList<String>,
    private val etiquetas: SnapshotStateList<String>,
    private val horarios: SnapshotStateMap<String, Triple<Boolean, String, String>>,
    private val servicios: SnapshotStateList<String>,
    private val actividades: SnapshotStateList<String>,
    private val instalaciones: SnapshotStateList<String>,
    private val portadaUrl: String?,
    private val allVideos: List<Tarjeta.Video>,
    private val resenasDuenoState: MutableState<Resena.Lista?>,
    private val generoState: MutableState<String>,
    private val edadMinState: MutableState<String>,
    private val edadMaxState: MutableState<String>,
    private val telefonoState: MutableState<String>,
    private val whatsappState: MutableState<String>,
    private val emailEditState: MutableState<String>,
    private val instagramState: MutableState<String>,
    private val facebookState: MutableState<String>,
    private val webState: MutableState<String>,
    private val seguridadPersonalState: MutableState<Boolean>,
    private val seguridadCamarasState: MutableState<Boolean>,
    private val seguridadPrimerosState: MutableState<Boolean>,
    private val seguridadZonaSeguraState: MutableState<Boolean>,
    private val comWifiState: MutableState<Boolean>,
    private val comCafeteriaState: MutableState<Boolean>,
    private val comZonaEsperaState: MutableState<Boolean>,
    private val comEstacionamientoState: MutableState<Boolean>,
    private val portadaLocalUriState: MutableState<Uri?>,
    private val nombreState: MutableState<String>,
    private val descripcionState: MutableState<String>,
    private val descripcionLargaState: MutableState<String>,
    private val ciudadState: MutableState<String>,
    private val activeSheetState: MutableState<String?>,
    private val precioState: MutableState<String>,
    private val requiereReservaState: MutableState<Boolean>,
) {
    @Composable
fun LazyItemScope.Content() {
                // All state is read at the top of Content. The item is therefore recomposed when
                // any of these MutableState, list or map holders change.
                val resenasDueno = resenasDuenoState.value
                // Sum of both list sizes; an entry present in both lists counts twice. The sum
                // feeds both a completeness criterion and the "seleccionados" badge of the
                // categories row.
                val catCount   = categorias.size + etiquetas.size
                val genero     = generoState.value
                val edadMin    = edadMinState.value
                val edadMax    = edadMaxState.value
                // Builds the audience badge from gender and age range. For example, genero
                // "femenino", edadMin "3" and edadMax "" give "Femenino, 3–∞ años". genero "ambos"
                // with min "5" and max "12" gives "5–12 años". With "ambos" and both ages blank
                // the string stays empty, takeIf turns it into null, and the row shows "Agregar".
                val publicoBadge = buildString {
                    if (genero != "ambos") append(genero.replaceFirstChar { it.uppercase() })
                    if (edadMin.isNotBlank() || edadMax.isNotBlank()) {
                        // The separator is added only when a gender part was written first, so an
                        // age-only badge does not start with a comma.
                        if (isNotEmpty()) append(", ")
                        // A missing bound is shown as 0 or ∞, so entering just one age still
                        // yields a readable range.
                        append("${edadMin.ifBlank { "0" }}–${edadMax.ifBlank { "∞" }} años")
                    }
                }.takeIf { it.isNotBlank() }
                val telefono   = telefonoState.value
                val whatsapp   = whatsappState.value
                val email      = emailEditState.value
                val instagram  = instagramState.value
                val facebook   = facebookState.value
                val web        = webState.value
                // Counts the non-blank channels out of six. For example, a phone and an Instagram
                // handle give 2, shown as "2 canales".
                val contactoFilled = listOf(telefono, whatsapp, email, instagram, facebook, web).count { it.isNotBlank() }
                // Counts the days whose flag is true, whatever their time strings hold.
                val horariosDias   = horarios.values.count { it.first }
                val totalAmens    = servicios.size + actividades.size + instalaciones.size
                // Four security flags and four comfort flags are counted together into a single
                // number for the "Seguridad y comodidades" row.
                val totalSeg      = listOf(
                    seguridadPersonalState.value, seguridadCamarasState.value,
                    seguridadPrimerosState.value, seguridadZonaSeguraState.value,
                    comWifiState.value, comCafeteriaState.value,
                    comZonaEsperaState.value, comEstacionamientoState.value
                ).count { it }
                // A locally picked cover image takes precedence over the stored URL: when
                // portadaLocalUriState is non-null its string is checked and portadaUrl is
                // ignored. When both are null, isNullOrBlank is true and portadaOk is false.
                val portadaOk      = !(portadaLocalUriState.value?.toString() ?: portadaUrl).isNullOrBlank()
                val nombre         = nombreState.value
                val descripcion    = descripcionState.value
                val descripcionLarga = descripcionLargaState.value
                val ciudad         = ciudadState.value
                val precio         = precioState.value
                val requiereReserva = requiereReservaState.value
                // Nine equally weighted criteria. The description lengths are measured after
                // trimming, so padding with spaces does not meet the 30 and 60 character
                // thresholds. Price, reservations, amenities and the security flags do not affect
                // the score.
                val completitudItems = listOf(
                    nombre.isNotBlank(),
                    descripcion.trim().length >= 30,
                    descripcionLarga.trim().length >= 60,
                    portadaOk,
                    allVideos.isNotEmpty(),
                    telefono.isNotBlank() || whatsapp.isNotBlank(),
                    horariosDias > 0,
                    ciudad.isNotBlank(),
                    catCount > 0,
                )
                // The multiplication comes before the integer division, so truncation happens only
                // once. For example, 7 of 9 gives 700 / 9 = 77. The value reaches 100 only when
                // all nine criteria hold, which the == 100 checks below rely on.
                val completitudPct = completitudItems.count { it } * 100 / completitudItems.size
                Column(Modifier.fillMaxWidth().background(Color(0xFFF1F5F9))) {

                    // ── Progreso del perfil ──────────────────────────────
                    Column(Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 20.dp, vertical = 18.dp)) {
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                            Column {
                                Text("Completitud del perfil", color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                                Spacer(Modifier.height(2.dp))
                                // Every == 100 test in this block switches the message, badge
                                // colour and bar colour together, so a complete profile is marked
                                // the same way in all three places.
                                Text(if (completitudPct == 100) "¡Perfil completo!" else "Completa tu perfil para atraer más familias", color = if (completitudPct == 100) Color(0xFF5DA310) else textSecondary, fontSize = 11.sp)
                            }
                            Box(
                                Modifier.size(52.dp).clip(RoundedCornerShape(14.dp)).background(if (completitudPct == 100) Color(0xFFF0FDF4) else Color(0xFFF4F4F4)),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text("$completitudPct%", color = if (completitudPct == 100) Color(0xFF5DA310) else falalaBlue, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                            }
                        }
                        Spacer(Modifier.height(12.dp))
                        // The percentage is converted to the 0..1 range the indicator expects; 77
                        // becomes 0.77.
                        LinearProgressIndicator(
                            progress = { completitudPct / 100f },
                            modifier = Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(4.dp)),
                            color = if (completitudPct == 100) Color(0xFF5DA310) else falalaBlue,
                            trackColor = Color(0xFFE5E7EB),
                        )
                    }

                    Spacer(Modifier.height(8.dp))

                    // ── Reseñas recibidas ────────────────────────────────
                    Column(Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 20.dp).padding(top = 18.dp, bottom = 16.dp)) {
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                Box(Modifier.size(36.dp).clip(RoundedCornerShape(10.dp)).background(Color(0xFFFFFBEB)), contentAlignment = Alignment.Center) {
                                    Text("★", color = Color(0xFFFFB300), fontSize = 18.sp)
                                }
                                Text("Opiniones recibidas", color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                            }
                            // The count pill appears only for a positive total, and the noun is
                            // pluralised: 1 gives "1 reseña", 3 gives "3 reseñas".
                            if (resenasDueno != null && resenasDueno.total > 0) {
                                Box(Modifier.clip(RoundedCornerShape(20.dp)).background(Color(0xFFFFFBEB)).padding(horizontal = 10.dp, vertical = 4.dp)) {
                                    Text("${resenasDueno.total} reseña${if (resenasDueno.total != 1) "s" else ""}", color = Color(0xFFD97706), fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                                }
                            }
                        }
                        Spacer(Modifier.height(14.dp))
                        // When resenasDueno is still null or its total is 0, the else branch shows
                        // the empty state instead of a rating.
                        if (resenasDueno != null && resenasDueno.total != 0) {
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(20.dp)) {
                                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                    // String.format uses the default locale, so the decimal
                                    // separator follows the device; 4.25 may appear as "4.3" or
                                    // "4,3".
                                    Text("%.1f".format(resenasDueno.rating), color = textPrimary, fontSize = 38.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 40.sp)
                                    // toInt truncates toward zero, so a rating of 4.7 fills four
                                    // stars; there are no half stars.
                                    Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) { repeat(5) { i -> Text("★", color = if (i < resenasDueno.rating.toInt()) Color(0xFFFFB300) else Color(0xFFE5E7EB), fontSize = 14.sp) } }
                                    Text("de 5.0", color = textSecondary, fontSize = 10.sp)
                                }
                                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                                    // Rows are drawn from 5 down to 1, so the highest star count
                                    // sits at the top.
                                    for (star in 5 downTo 1) {
                                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                            Text("$star", color = textSecondary, fontSize = 10.sp, modifier = Modifier.width(8.dp))
                                            Text("★", color = Color(0xFFFFB300), fontSize = 9.sp)
                                            Box(Modifier.weight(1f).height(5.dp).clip(RoundedCornerShape(3.dp)).background(Color(0xFFE5E7EB))) {
                                                Box(Modifier.fillMaxHeight().fillMaxWidth(if (resenasDueno.total > 0 && star == resenasDueno.rating.toInt()) 0.7f else 0.1f).clip(RoundedCornerShape(3.dp)).background(Color(0xFFFFB300)))
                                            }
                                        }
                                    }
                                }
                            }
                            Spacer(Modifier.height(16.dp))
                            // resenas may be null, in which case no individual reviews are shown;
                            // otherwise at most the first three are shown, in list order.
                            resenasDueno.resenas?.take(3)?.forEachIndexed { idx, res ->
                                if (idx > 0) HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp), color = Color(0xFFF1F5F9))
                                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                                    Box(Modifier.size(32.dp).clip(CircleShape).background(falalaBlue.copy(alpha = 0.12f)), contentAlignment = Alignment.Center) {
                                        // The avatar shows the first letter of the parent's name,
                                        // uppercased, with "P" used when the name is null.
                                        Text((res.parentNombre ?: "P").take(1).uppercase(), color = falalaBlue, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                                    }
                                    Column(Modifier.weight(1f)) {
                                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                            Text(res.parentNombre ?: "Padre Falalá", color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                                            Row(horizontalArrangement = Arrangement.spacedBy(1.dp)) {
                                                // Stars are filled up to the review's estrellas
                                                // value; 3 fills indices 0–2 and leaves two grey.
                                                repeat(5) { i -> Text("★", color = if (i < res.estrellas) Color(0xFFFFB300) else Color(0xFFE5E7EB), fontSize = 10.sp) }
                                            }
                                        }
                                        // The comment text is rendered only when it is non-null
                                        // and not blank, so empty comments take up no space.
                                        res.comentario?.takeIf { it.isNotBlank() }?.let {
                                            Text(it, color = textSecondary, fontSize = 13.sp, lineHeight = 18.sp, modifier = Modifier.padding(top = 3.dp))
                                        }
                                    }
                                }
                            }
                        } else {
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                Row(horizontalArrangement = Arrangement.spacedBy(3.dp)) {
                                    repeat(5) { Text("★", color = Color(0xFFE5E7EB), fontSize = 22.sp) }
                                }
                                Column {
                                    Text("Sin reseñas aún", color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                                    Text("Comparte tu tarjeta para recibir opiniones", color = textSecondary, fontSize = 11.sp)
                                }
                            }
                        }
                    }

                    Spacer(Modifier.height(8.dp))

                    // ── TU LUGAR ─────────────────────────────────────────
                    Text("TU LUGAR", Modifier.padding(start = 20.dp, top = 4.dp, bottom = 6.dp), color = textSecondary, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
                    Column(Modifier.fillMaxWidth().background(Color.White)) {
                        // Each row's onClick only stores a sheet key; the holder of
                        // activeSheetState must recognise the same strings for the editor to open.
                        CardFieldRow("\ue3b4", "Nombre y tipo",           nombre.takeIf { it.isNotBlank() },       onClick = { activeSheetState.value = "nombre" })
                        // Descriptions are cut to their first 50 characters without an ellipsis,
                        // and the row also limits the text to one line.
                        CardFieldRow("\ue6a2", "Descripción corta (IA)", descripcion.takeIf { it.isNotBlank() }?.take(50), onClick = { activeSheetState.value = "descCorta" })
                        CardFieldRow("\ue23a", "Descripción detallada",   descripcionLarga.takeIf { it.isNotBlank() }?.take(50), onClick = { activeSheetState.value = "descLarga" })
                    }

                    Spacer(Modifier.height(8.dp))

                    // ── AUDIENCIA ────────────────────────────────────────
                    Text("AUDIENCIA", Modifier.padding(start = 20.dp, top = 4.dp, bottom = 6.dp), color = textSecondary, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
                    Column(Modifier.fillMaxWidth().background(Color.White)) {
                        // A zero count passes null, so the row shows "Agregar" rather than "0
                        // seleccionados".
                        CardFieldRow("\ue478", "Categorías y etiquetas", if (catCount > 0) "$catCount seleccionados" else null, onClick = { activeSheetState.value = "cat" })
                        CardFieldRow("\ue4d6", "Público objetivo",       publicoBadge,                                                       onClick = { activeSheetState.value = "publico" })
                    }

                    Spacer(Modifier.height(8.dp))

                    // ── DÓNDE Y CUÁNDO ───────────────────────────────────
                    Text("DÓNDE Y CUÁNDO", Modifier.padding(start = 20.dp, top = 4.dp, bottom = 6.dp), color = textSecondary, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
                    Column(Modifier.fillMaxWidth().background(Color.White)) {
                        CardFieldRow("\ue316", "Ubicación", ciudad.takeIf { it.isNotBlank() }, onClick = { activeSheetState.value = "ubicacion" })
                        // Pluralised day count: 1 gives "1 día", 5 gives "5 días"; no enabled days
                        // gives "Agregar".
                        CardFieldRow("\ue1a4", "Horarios",  if (horariosDias > 0) "$horariosDias día${if (horariosDias != 1) "s" else ""}" else null, onClick = { activeSheetState.value = "horarios" })
                        // Unlike the other rows this one never passes null: a blank price reads
                        // "Gratuito". The ${'$'} template emits a literal dollar sign, so "15000"
                        // shows as "Desde $15000 COP".
                        CardFieldRow("\ue550", "Precio de entrada", if (precio.isNotBlank()) "Desde ${'$'}$precio COP" else "Gratuito", onClick = { activeSheetState.value = "precio" })
                    }

                    Spacer(Modifier.height(8.dp))

                    // ── CONTACTO ─────────────────────────────────────────
                    Text("CONTACTO", Modifier.padding(start = 20.dp, top = 4.dp, bottom = 6.dp), color = textSecondary, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
                    Column(Modifier.fillMaxWidth().background(Color.White)) {
                        // "canal" takes "es" in the plural: 1 gives "1 canal", 2 gives "2
                        // canales".
                        CardFieldRow("\ue3b8", "Canales de contacto", if (contactoFilled > 0) "$contactoFilled canal${if (contactoFilled != 1) "es" else ""}" else null, onClick = { activeSheetState.value = "contacto" })
                    }

                    Spacer(Modifier.height(8.dp))

                    // ── EXPERIENCIA ──────────────────────────────────────
                    Text("EXPERIENCIA", Modifier.padding(start = 20.dp, top = 4.dp, bottom = 6.dp), color = textSecondary, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
                    Column(Modifier.fillMaxWidth().background(Color.White)) {
                        CardFieldRow("\ue464", "Servicios y actividades",  if (totalAmens > 0) "$totalAmens seleccionados" else null, onClick = { activeSheetState.value = "servicios" })
                        CardFieldRow("\ue40c", "Seguridad y comodidades", if (totalSeg > 0)    "$totalSeg activos"       else null, onClick = { activeSheetState.value = "seguridad" })
                        // Only a true flag produces a summary; false passes null and the row shows
                        // "Agregar".
                        CardFieldRow("\ue10a", "Reservas", if (requiereReserva) "Requiere reserva" else null, onClick = { activeSheetState.value = "reservas" })
                    }

                    Spacer(Modifier.height(32.dp))
                }

    }
}

/** Fila de un campo de la tarjeta: icono, nombre, resumen del valor (o "Agregar") y flecha. */
@Composable
private fun CardFieldRow(icon: String, label: String, value: String?, onClick: () -> Unit) {
    // The whole row is the click target, because clickable is applied before the padding, which
    // then sits inside the touch area.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        PhosphorIcon(icon, tint = falalaBlue, size = 18.sp)
        Column(Modifier.weight(1f)) {
            Text(label, color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            // A null value shows the "Agregar" prompt in the hint colour, and a present value uses
            // the secondary colour. That is how callers mark a section as unfilled: by passing
            // null, not an empty string.
            Text(value ?: "Agregar", color = if (value != null) textSecondary else textHint, fontSize = 12.sp, maxLines = 1)
        }
        // The trailing icon is drawn in the hint colour at a smaller size than the leading icon.
        PhosphorIcon("\ue13a", tint = textHint, size = 14.sp)
    }
}
