/*
 * Shows product usage metrics for the signed-in user, fetched once from the API when the screen
 * enters composition. The result is held in three remembered states (loading flag, data, error
 * message), and the Scaffold body branches on them in a fixed order: spinner first, then error,
 * then the metrics list. The list combines summary figures from resumen with the last row of
 * historial, followed by one card per historial entry whose bar width is scaled against the
 * busiest day. Every missing number renders as 0 rather than hiding its card.
 */
package com.example.falalapp.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.falalapp.UserProfile
import com.example.falalapp.model.MetricasProducto
import com.example.falalapp.network.ApiClient
import com.example.falalapp.ui.component.IconBadge
import com.example.falalapp.ui.component.PhosphorIcon
import com.example.falalapp.ui.component.PhosphorIcons
import com.example.falalapp.ui.theme.bgLight
import com.example.falalapp.ui.theme.cardBorder
import com.example.falalapp.ui.theme.falalaBlue
import com.example.falalapp.ui.theme.falalaBlueBg
import com.example.falalapp.ui.theme.falalaBlueLight
import com.example.falalapp.ui.theme.falalaOrange
import com.example.falalapp.ui.theme.falalaOrangeBg
import com.example.falalapp.ui.theme.falalaYellowBg
import com.example.falalapp.ui.theme.stickerShadow
import com.example.falalapp.ui.theme.surfaceW
import com.example.falalapp.ui.theme.textHint
import com.example.falalapp.ui.theme.textPrimary
import com.example.falalapp.ui.theme.textSecondary
import kotlin.ranges.coerceAtLeast
import kotlin.text.take

/**
 * Formats a count of seconds, dropping the smallest unit once hours appear: 3725 gives "1h 2m"
 * (3725/3600 = 1, 125/60 = 2), 125 gives "2m 5s", and zero or any negative input gives "0s".
 */
private fun fmtDur(seg: Int): String = when {
    seg <= 0   -> "0s"
    seg >= 3600 -> "${seg/3600}h ${(seg%3600)/60}m"
    seg >= 60   -> "${seg/60}m ${seg%60}s"
    else        -> "${seg}s"
}

@Composable
fun ProductoMetricasScreen(userProfile: UserProfile, onBack: () -> Unit) {
    // The header value is rebuilt on each recomposition, but the request below reads it only once,
    // so a token change while the screen is open does not refetch.
    val token  = "Bearer ${userProfile.userToken}"
    // data, cargando and error are handed together to ProductoMetricasCallback; the screen leaves
    // the spinner only once cargando turns false.
    val data   = remember { mutableStateOf<MetricasProducto?>(null) }
    val cargando = remember { mutableStateOf(true) }
    val error  = remember { mutableStateOf<String?>(null) }

    // The Unit key makes the request start once per entry into composition and not on
    // recompositions; the two trailing nulls are passed as they stand.
    LaunchedEffect(Unit) {
        ApiClient.get().getMetricasProducto(token, null, null)
            .enqueue(ProductoMetricasCallback(cargando, data, error))
    }

    Scaffold(
        topBar = {
            Surface(color = surfaceW, shadowElevation = 0.dp) {
                // ProductoMetricasTopBar is built with onBack and the result is invoked
                // immediately to emit the bar.
                ProductoMetricasTopBar(onBack)()
            }
        },
        containerColor = bgLight,
        contentWindowInsets = WindowInsets(0)
    ) { pad ->
        if (cargando.value) {
            Box(Modifier.fillMaxSize().padding(pad), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = falalaBlue)
            }
            // Returning here keeps the error and list branches from drawing while loading, so
            // loading takes priority even if an error is already set.
            return@Scaffold
        }

        // A null, empty or whitespace-only message counts as no error, so the code falls through
        // to the list, where a null data value renders every figure as 0.
        if (!error.value.isNullOrBlank()) {
            Box(Modifier.fillMaxSize().padding(pad).padding(32.dp), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    PhosphorIcon("\ue2fa", size = 48.sp, color = textHint)
                    Spacer(Modifier.height(12.dp))
                    Text(error.value.orEmpty(), color = textSecondary, fontSize = 14.sp)
                }
            }
            return@Scaffold
        }

        // From here on resumen may be null, and each field falls back to 0 with the Elvis operator.
        val resumen = data.value?.resumen
        // The "(hoy)" figures are today's row of the history, the last one (hasta = today).
        val hoy = data.value?.historial?.lastOrNull()

        LazyColumn(
            modifier            = Modifier.fillMaxSize().padding(pad),
            contentPadding      = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The LazyItemScope is passed explicitly so ProductoMetricasItemContent can draw its
            // header inside this item.
            item { ProductoMetricasItemContent(resumen).Content(this) }
            // ── 6 stat cards ─────────────────────────────────────────────────
            item {
                // Each card gets weight(1f), so the two cards split the row width evenly whatever
                // their text length.
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    PStatCard(Modifier.weight(1f), PhosphorIcons.Heart,
                        falalaBlueBg, falalaBlue,
                        "${hoy?.usuarios_activos ?: 0}", "Activos (hoy)")
                    PStatCard(Modifier.weight(1f), PhosphorIcons.Stack,
                        falalaOrangeBg, falalaOrange,
                        "${hoy?.sesiones ?: 0}", "Sesiones (hoy)")
                }
            }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    PStatCard(Modifier.weight(1f), PhosphorIcons.Star,
                        falalaYellowBg, Color(0xFFD97706),
                        "${hoy?.videos ?: 0}", "Videos (hoy)")
                    PStatCard(Modifier.weight(1f), PhosphorIcons.Question,
                        Color(0xFFF5F3FF), Color(0xFF7C3AED),
                        "${hoy?.preguntas ?: 0}", "Preguntas (hoy)")
                }
            }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    PStatCard(Modifier.weight(1f), PhosphorIcons.Users,
                        Color(0xFFF0FDF4), Color(0xFF16A34A),
                        "${hoy?.contactos ?: 0}", "Contactos (hoy)")
                    PStatCard(Modifier.weight(1f), PhosphorIcons.BarChart,
                        falalaBlueBg, falalaBlue,
                        "${resumen?.contactos_totales ?: 0}", "Total contactos")
                }
            }

            // ── Averages ─────────────────────────────────────────────────────
            item { Text("Promedios (hoy)", color = textSecondary, fontSize = 11.sp, fontWeight = FontWeight.Bold) }
            item {
                Row(Modifier
                    .fillMaxWidth()
                    .stickerShadow(RoundedCornerShape(14.dp), elevation = 3.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(surfaceW)
                    .border(1.dp, cardBorder, RoundedCornerShape(14.dp))
                    .padding(16.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly
                ) {
                    // Average duration comes from resumen, while the session count beside it comes
                    // from the last historial row.
                    PAvgItem(fmtDur(resumen?.duracion_promedio_seg ?: 0), "Duración prom.")
                    PAvgItem("${hoy?.sesiones ?: 0}", "Sesiones")
                }
            }
            item {
                Row(Modifier
                    .fillMaxWidth()
                    .stickerShadow(RoundedCornerShape(14.dp), elevation = 3.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(surfaceW)
                    .border(1.dp, cardBorder, RoundedCornerShape(14.dp))
                    .padding(16.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly
                ) {
                    PAvgItem("${hoy?.videos ?: 0}", "Videos")
                    PAvgItem("${hoy?.preguntas ?: 0}", "Preguntas")
                }
            }
            item {
                Row(Modifier
                    .fillMaxWidth()
                    .stickerShadow(RoundedCornerShape(14.dp), elevation = 3.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(surfaceW)
                    .border(1.dp, cardBorder, RoundedCornerShape(14.dp))
                    .padding(16.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly
                ) {
                    PAvgItem("${hoy?.contactos ?: 0}", "Contactos")
                    PAvgItem("${resumen?.contactos_totales ?: 0}", "Total contactos")
                }
            }

            // ── Historial ────────────────────────────────────────────────────
            val historial = data.value?.historial ?: emptyList()
            // The guard is required because maxOf throws on an empty collection; with no history,
            // the title and day rows are skipped entirely.
            if (historial.isNotEmpty()) {
                item { Text("Historial — últimos 30 días", color = textSecondary, fontSize = 11.sp, fontWeight = FontWeight.Bold) }

                // Floored at 1 so the division in PDiaRow never divides by zero; if every day has
                // 0 activos, max becomes 1 and every bar is 0/1 = empty.
                val maxActivos = historial.maxOf { it.usuarios_activos }.coerceAtLeast(1)

                // No key is supplied, so rows are identified by position in historial.
                items(historial) { d ->
                    PDiaRow(d, maxActivos)
                }
            }

            // padding on all sides of an empty Spacer gives it 32dp of height, added after the
            // list's own 16dp content padding.
            item { Spacer(Modifier.padding(16.dp)) }
        }
    }
}

/**
 * Card used in the stat grid; the caller's modifier comes first so its weight applies to the outer
 * box, and the shadow is applied before clip so it is not cut off by the rounded shape.
 */
@Composable
private fun PStatCard(modifier: Modifier, icon: String, bg: Color, tint: Color, valor: String, label: String) {
    Column(modifier
        .stickerShadow(RoundedCornerShape(14.dp), elevation = 3.dp)
        .clip(RoundedCornerShape(14.dp))
        .background(surfaceW)
        .border(1.dp, cardBorder, RoundedCornerShape(14.dp))
        .padding(16.dp)
    ) {
        // Icon, background and tint come from the caller, so each card's colors follow the pair
        // chosen at the call site.
        IconBadge(icon, size = 36.dp, iconSize = 18.sp, cornerRadius = 11.dp, shadowElevation = 3.dp, bg = bg, tint = tint)
        Spacer(Modifier.height(10.dp))
        Text(valor, color = textPrimary, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 22.sp)
        Text(label, color = textSecondary, fontSize = 11.sp, lineHeight = 14.sp)
    }
}

/**
 * Stacks a large value over a small label, centered, for the three side-by-side summary rows in
 * the list.
 */
@Composable
private fun PAvgItem(valor: String, label: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(valor, color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
        Text(label, color = textSecondary, fontSize = 10.sp)
    }
}

/**
 * Draws one historial day: its fecha and activos count, a bar proportional to activos, then five
 * small per-day figures. maxActivos must be at least 1 and at least this day's activos so that the
 * bar fraction stays within 0 to 1.
 */
@Composable
private fun PDiaRow(d: MetricasProducto.Dia, maxActivos: Int) {
    Column(Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(12.dp))
        .background(surfaceW)
        .border(1.dp, cardBorder, RoundedCornerShape(12.dp))
        .padding(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // take(10) keeps at most the first 10 characters, so a longer timestamp is trimmed and
            // a shorter string is shown whole; a null fecha shows as blank.
            Text(d.fecha?.take(10) ?: "", color = textPrimary, fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            Text("${d.usuarios_activos} activos", color = falalaBlue, fontSize = 11.sp,
                fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(6.dp))
        // Barra de progreso
        Box(Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)).background(Color(0xFFE5E7EB))) {
            // The fraction is this day's activos over the busiest day's, e.g. 5 of 20 fills 0.25
            // of the track; the busiest day always fills it completely.
            Box(Modifier
                .fillMaxWidth(d.usuarios_activos.toFloat() / maxActivos)
                .fillMaxHeight()
                .clip(RoundedCornerShape(3.dp))
                .background(falalaBlueLight))
        }
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
            // Sessions, average duration, videos, preguntas and contactos for the day, in that
            // order; duration goes through fmtDur, so 0 or negative shows "0s".
            PDiaStat("\ue1e0", "${d.sesiones}")
            PDiaStat("\ue492", fmtDur(d.duracion_promedio_seg))
            PDiaStat("\ue3d2", "${d.videos}")
            PDiaStat("\ue17c", "${d.preguntas}")
            PDiaStat("\uec90", "${d.contactos}")
        }
    }
}

/**
 * Pairs a small icon glyph with its value; the 3dp gap keeps each pair tight, while the caller's
 * 16dp spacing separates the pairs.
 */
@Composable
private fun PDiaStat(icon: String, valor: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(3.dp)) {
        PhosphorIcon(icon, size = 11.sp, color = textSecondary)
        Text(valor, color = textPrimary, fontSize = 11.sp, fontWeight = FontWeight.Medium)
    }
}
