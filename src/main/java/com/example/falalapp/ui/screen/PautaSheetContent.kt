/*
 * Renders the body of a bottom sheet that explains paid placement, as a ColumnScope extension that
 * receives every figure already computed and only formats and lays it out. The only caller-owned
 * state it writes is showInfo, which the header's close button sets to false; whoever observes
 * that state decides whether the sheet is hidden. Under a fixed header, a scrollable column stacks
 * the pitch, the unit prices, the metric cards, the tips and a profile-completeness bar. Small
 * private composables draw the cards and bullets, and formatCOP and formatTNum turn raw numbers
 * into the peso and abbreviated strings those cards show.
 */
package com.example.falalapp.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.falalapp.ui.component.brandChevrons
import com.example.falalapp.ui.theme.FalalaBlue
import com.example.falalapp.ui.theme.FalalaBlueLight
import com.example.falalapp.ui.theme.TextPrimary
import com.example.falalapp.ui.theme.TextSecondary

/**
 * Contenido del bottom sheet explicativo de la pauta: visibilidad, precios,
 * resultados y cómo lograr mejores métricas (contenido + IA).
 */
@Composable
internal fun ColumnScope.PautaSheetContent(
    showInfo: MutableState<Boolean>,
    costoView: Int,
    costoClick: Int,
    impres: Int,
    views: Int,
    clicks: Int,
    chats: Int,
    likes: Int,
    comentarios: Int,
    ctr: Double,
    conv: Double,
    cpc: Double,
    cpa: Double,
    cpm: Double,
    completitud: Float,
    nVideos: Int,
    nFotos: Int,
) {
    // Only the inner Column scrolls, so the title row and close button stay pinned at the top
    // while the rest of the content moves.
    Column(modifier = Modifier.fillMaxWidth()) {
        // Header del sheet
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the title all the width the icon button leaves, which pushes the
            // close icon to the right edge.
            Text(
                "Cómo funciona tu pauta",
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                color = TextPrimary,
                modifier = Modifier.weight(1f)
            )
            // Closing works only through this shared flag. The composable holds no visibility of
            // its own, so the parent must read showInfo to remove the sheet.
            IconButton(onClick = { showInfo.value = false }) {
                Icon(Icons.Default.Close, contentDescription = "Cerrar", tint = TextPrimary)
            }
        }
        HorizontalDivider(color = Color(0xFFF3F4F6))

        // verticalScroll comes before padding, so the 20dp bottom padding is part of the scrolled
        // content and is only reached at the end of the scroll.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(bottom = 20.dp)
        ) {
            // ─── Qué es ───
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 14.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(FalalaBlue)
                    .brandChevrons()
                    .padding(18.dp)
            ) {
                Text(
                    "Por qué pautar",
                    fontSize = 15.sp, fontWeight = FontWeight.Bold, color = Color.White
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    "El alcance orgánico es limitado: solo unos pocos te ven. Con pauta apareces " +
                        "en el feed y en las recomendaciones de la IA, frente a clientes que de otro " +
                        "modo no te encontrarían. Más visibilidad = más contactos = más ventas.",
                    fontSize = 12.5.sp, color = Color.White.copy(alpha = 0.92f), lineHeight = 18.sp
                )
            }

            // ─── Precios (transparentes) ───
            Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 6.dp)) {
                Text("Precios — 100% transparente", fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold, color = TextPrimary)
                Spacer(Modifier.height(4.dp))
                Text(
                    "Solo pagas por resultados reales. Sin cuotas fijas ni permanencias.",
                    fontSize = 12.sp, color = TextSecondary, lineHeight = 17.sp
                )
                Spacer(Modifier.height(10.dp))
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Both cards take weight(1f), so they split the row equally after the 10dp
                    // gap. The Int prices go through the Int overload of formatCOP, so 15000 shows
                    // "$15.000".
                    PPrecioCard("Por impresión", formatCOP(costoView), "cada vez que te muestran", Modifier.weight(1f))
                    PPrecioCard("Por contacto", formatCOP(costoClick), "cada clic o lead recibido", Modifier.weight(1f))
                }
                Spacer(Modifier.height(8.dp))
                Text(
                    "El saldo se descuenta automáticamente solo cuando alguien interactúa con tu " +
                        "tarjeta. Lo que no se usa, queda disponible.",
                    fontSize = 11.sp, color = TextSecondary, lineHeight = 16.sp
                )
            }

            HorizontalDivider(color = Color(0xFFF3F4F6), modifier = Modifier.padding(top = 12.dp))

            // ─── Resultados ───
            Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 14.dp)) {
                Text("Tus resultados", fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = TextPrimary)
                Spacer(Modifier.height(12.dp))
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each row's cards share its width equally. Counts go through Int.formatTNum,
                    // so 1500 impressions show "1.5K" and 42 shows "42".
                    PEficienciaCard("Impresiones", impres.formatTNum(), Modifier.weight(1f))
                    PEficienciaCard("Aperturas", views.formatTNum(), Modifier.weight(1f))
                    PEficienciaCard("Contactos", clicks.formatTNum(), Modifier.weight(1f))
                }
                Spacer(Modifier.height(8.dp))
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    PEficienciaCard("Chats", chats.formatTNum(), Modifier.weight(1f))
                    PEficienciaCard("Me gusta", likes.formatTNum(), Modifier.weight(1f))
                    PEficienciaCard("Comentarios", comentarios.formatTNum(), Modifier.weight(1f))
                }
                Spacer(Modifier.height(8.dp))
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The values are printed exactly as received, with one decimal, so they must
                    // already be percentages: ctr 3.456 shows "3.5%". Unlike formatTNum, format
                    // here uses the default locale, so the decimal separator follows the device
                    // settings.
                    PEficienciaCard("CTR", "%.1f%%".format(ctr), Modifier.weight(1f))
                    PEficienciaCard("Conversión", "%.1f%%".format(conv), Modifier.weight(1f))
                }
                Spacer(Modifier.height(8.dp))
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // These Double costs are rounded to whole pesos by formatCOP(Double): a cpc of
                    // 1234.6 shows "$1.235".
                    PEficienciaCard("CPC (apertura)", formatCOP(cpc), Modifier.weight(1f))
                    PEficienciaCard("Costo/contacto", formatCOP(cpa), Modifier.weight(1f))
                    PEficienciaCard("CPM", formatCOP(cpm), Modifier.weight(1f))
                }
            }

            HorizontalDivider(color = Color(0xFFF3F4F6))

            // ─── Cómo lograr mejores resultados (contenido + IA) ───
            Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 14.dp)) {
                Text("Cómo lograr mejores resultados", fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold, color = TextPrimary)
                Spacer(Modifier.height(10.dp))
                Text("Cómo se cobra (transparencia):", fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold, color = FalalaBlue)
                Spacer(Modifier.height(4.dp))
                // Each string becomes one PautaBullet row, in list order.
                listOf(
                    "Pagas solo cuando alguien te ve (impresión) o te contacta (clic/lead).",
                    "El saldo baja en tiempo real; lo no usado queda disponible.",
                    "Pausas o activas la pauta cuando quieras con el switch de arriba.",
                ).forEach { PautaBullet(it) }

                Spacer(Modifier.height(12.dp))
                Text("Para que la IA te recomiende más:", fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold, color = FalalaBlue)
                Spacer(Modifier.height(4.dp))
                listOf(
                    "Sube varios videos verticales de calidad: más y mejor contenido = más recomendaciones.",
                    "Completa toda tu información: la IA entiende y recomienda mejor las fichas completas.",
                    "La pauta te da visibilidad; el buen contenido te da conversión. Juntos rinden mucho más.",
                ).forEach { PautaBullet(it) }

                // Barra de completitud del perfil
                Spacer(Modifier.height(14.dp))
                // The label's weight(1f) pushes the percentage to the right edge of the row.
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("Tu ficha está completa al", fontSize = 12.sp, color = TextSecondary,
                        modifier = Modifier.weight(1f))
                    // toInt truncates toward zero, so a completitud of 0.876 shows "87%", not
                    // "88%".
                    Text("${(completitud * 100).toInt()}%", fontSize = 15.sp,
                        fontWeight = FontWeight.ExtraBold, color = FalalaBlue)
                }
                Spacer(Modifier.height(6.dp))
                Box(
                    modifier = Modifier.fillMaxWidth().height(8.dp)
                        .clip(RoundedCornerShape(4.dp)).background(Color(0xFFE5E7EB))
                ) {
                    // fillMaxWidth(completitud) draws the blue fill as that fraction of the grey
                    // 8dp track, so 0.5 fills half of it. It expects a fraction between 0 and 1.
                    Box(
                        modifier = Modifier.fillMaxWidth(completitud).fillMaxHeight()
                            .clip(RoundedCornerShape(4.dp)).background(FalalaBlueLight)
                    )
                }
                // The hint appears only while completitud is below 1f. At exactly 1f the bar is
                // full and no hint text is added.
                if (completitud < 1f) {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        buildString {
                            append("Completa lo que falta para más recomendaciones")
                            // Each clause is checked on its own. With nVideos 0 and nFotos 5 the
                            // text reads "... · sube tus primeros videos verticales". With nVideos
                            // 2 it says "más" instead. With at least 3 videos and 3 photos only
                            // the base sentence remains.
                            if (nVideos < 3) append(" · sube ${if (nVideos == 0) "tus primeros" else "más"} videos verticales")
                            if (nFotos < 3) append(" · agrega más fotos")
                        },
                        fontSize = 11.sp, color = TextSecondary, lineHeight = 16.sp
                    )
                }
            }
        }
    }
}

/** Tarjeta de precio unitario: título, valor y para qué se cobra. */
@Composable
private fun PPrecioCard(titulo: String, precio: String, desc: String, modifier: Modifier) {
    // The caller's modifier, which carries the row weight, is applied first. Clip, background and
    // padding follow it, so the grey fill gets rounded corners and the 12dp padding sits inside
    // the fill.
    Column(
        modifier = modifier.clip(RoundedCornerShape(12.dp)).background(Color(0xFFF3F4F6)).padding(12.dp)
    ) {
        Text(titulo, fontSize = 11.sp, color = TextSecondary)
        Text(precio, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold, color = FalalaBlue)
        Text(desc, fontSize = 10.sp, color = TextSecondary, lineHeight = 13.sp)
    }
}

/** Métrica de resultados: valor grande y su etiqueta. */
@Composable
private fun PEficienciaCard(label: String, value: String, modifier: Modifier) {
    // Same modifier order as the price card. The content is centred so the large value sits above
    // its smaller label.
    Column(
        modifier = modifier.clip(RoundedCornerShape(10.dp)).background(Color(0xFFF3F4F6))
            .padding(horizontal = 8.dp, vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(value, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, color = TextPrimary)
        Text(label, fontSize = 10.sp, color = TextSecondary)
    }
}

/**
 * Draws one tip line: a blue dot, then the text. Row aligns both at the top, so when long text
 * wraps the dot stays beside its first line.
 */
@Composable
private fun PautaBullet(text: String) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
        Text("•", fontSize = 12.sp, color = FalalaBlue, modifier = Modifier.padding(end = 6.dp))
        Text(text, fontSize = 12.sp, color = TextSecondary, lineHeight = 17.sp)
    }
}

/** Pesos con separador de miles: 15000 → "$15.000". */
internal fun formatCOP(v: Int): String = "$" + "%,d".format(java.util.Locale.US, v).replace(',', '.')

/**
 * Rounds with Math.round and then reuses the Int formatting: 15000.5 becomes 15001, which shows
 * "$15.001".
 */
internal fun formatCOP(v: Double): String = formatCOP(Math.round(v).toInt())

/** Número abreviado: 1500 → "1.5K", 2000000 → "2M". */
internal fun formatTNum(n: Double): String = when {
    // Thresholds are checked from largest to smallest. The value is formatted to one decimal in
    // Locale.US, and a trailing ".0" is dropped: 2000000 gives "2.0" and then "2M", while 1500000
    // gives "1.5M".
    n >= 1_000_000 -> "%.1f".format(java.util.Locale.US, n / 1_000_000).removeSuffix(".0") + "M"
    // 1500 gives "1.5K" and 1000 gives "1.0", which is trimmed to "1K". Values below 1000 fall
    // through to Math.round with no suffix.
    n >= 1_000     -> "%.1f".format(java.util.Locale.US, n / 1_000).removeSuffix(".0") + "K"
    else           -> Math.round(n).toString()
}

/**
 * Widens to Double so Int counts use the same thresholds: 999 shows "999" and 12000 shows "12K".
 */
internal fun Int.formatTNum(): String = formatTNum(toDouble())
