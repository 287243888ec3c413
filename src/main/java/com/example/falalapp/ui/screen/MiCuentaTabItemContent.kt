/*
 * Draws the "Mi Cuenta" header as one item of a lazy list: an avatar with name, email and three
 * counters, then a lower section chosen by `esEmpresa`, with a mascot image overlaid on the
 * bottom-right corner. `MiCuentaTabItemContent` takes its values and two `MutableState` holders
 * through the constructor, and reads those states while composing, so it recomposes when the
 * metrics summary or the promo banner changes. Business accounts get a tappable balance card that
 * plays a tap sound and calls `onMetricasClick`. Other accounts get a crossfaded promo carousel
 * whose tap opens the banner link.
 */
package com.example.falalapp.ui.screen

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.falalapp.R
import com.example.falalapp.model.BannerPromocional
import com.example.falalapp.model.MetricasResumen
import com.example.falalapp.ui.component.bounceClick
import com.example.falalapp.ui.theme.falalaBlue
import com.example.falalapp.ui.theme.pawBackground
import com.example.falalapp.ui.theme.textPrimary
import com.example.falalapp.ui.theme.textSecondary
import com.example.falalapp.util.SoundManager

/**
 * Header compacto de la tab Mi Cuenta, renderizado como item de una lista lazy.
 *
 * Usuario NO empresa: NO se muestra el widget de saldo. En su lugar, si el banner
 * promocional está activo y tiene imagen, se muestra debajo del avatar/métricas.
 */
internal class MiCuentaTabItemContent(
    private val esEmpresa: Boolean,
    private val onMetricasClick: () -> Unit,
    private val photoUrl: String?,
    private val nombre: String,
    private val initials: String,
    private val email: String,
    private val resumenState: MutableState<MetricasResumen?>,
    private val bannerPromoState: MutableState<BannerPromocional?>,
    private val saldoTotal: Double
) {
    /**
     * Declared as an extension on `LazyItemScope`, so it can only be called from inside a lazy
     * list item. Reading `resumenState.value` and `bannerPromoState.value` below ties
     * recomposition to those states.
     */
    @Composable
    fun LazyItemScope.Content() {
        // Box children stack, so the mascot added after the column is drawn on top of it. The
        // column's content sets the header height, and the mascot is pinned to its bottom-end
        // corner.
        Box(
            modifier = Modifier.fillMaxWidth().background(Color.White),
            contentAlignment = Alignment.TopStart
        ) {
            // ── Contenido del header — columna ────────────────────────────────
            Column(
                modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp)
            ) {
                Spacer(Modifier.height(6.dp))

                // Perfil + stats compactos — el mascot queda sobrepuesto en esquina
                Row(modifier = Modifier.fillMaxWidth().padding(end = 100.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        modifier = Modifier.size(52.dp).clip(RoundedCornerShape(13.dp)),
                        contentAlignment = Alignment.Center
                    ) {
                        // A null, empty or whitespace-only URL shows the initials tile instead of
                        // trying to load an image.
                        if (!photoUrl.isNullOrBlank()) {
                            AsyncImage(
                                model = photoUrl, contentDescription = nombre,
                                modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop
                            )
                        } else {
                            Box(
                                modifier = Modifier.fillMaxSize().background(falalaBlue),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(initials, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }

                    Spacer(Modifier.width(12.dp))

                    // Name and email are limited to one line with an ellipsis, so long values
                    // cannot push the stats row down.
                    Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
                        Text(nombre, color = textPrimary, fontSize = 19.sp, fontWeight = FontWeight.Bold,
                            overflow = TextOverflow.Ellipsis, maxLines = 1)
                        Text(email, color = textSecondary, fontSize = 11.sp,
                            overflow = TextOverflow.Ellipsis, maxLines = 1)
                        Spacer(Modifier.height(5.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                            // While the summary is null, or has no `totales`, each counter falls
                            // back to 0 before formatting.
                            val resumen = resumenState.value
                            SmallStat((resumen?.totales?.views ?: 0).compactN(), "Visitas", onClick = null)
                            // These 1dp by 22dp boxes act as vertical dividers between the three
                            // counters.
                            Box(modifier = Modifier.width(1.dp).height(22.dp).background(Color(0xFFE5E7EB)))
                            SmallStat((resumen?.totales?.likes ?: 0).compactN(), "Me gusta", onClick = null)
                            Box(modifier = Modifier.width(1.dp).height(22.dp).background(Color(0xFFE5E7EB)))
                            SmallStat((resumen?.totales?.comentarios ?: 0).compactN(), "Comentarios", onClick = null)
                        }
                    }
                }

                Spacer(Modifier.height(10.dp))

                // Banner promocional: solo lo ve el usuario NO empresa, debajo del avatar/
                // métricas. Si no hay promo activa, espacio MUERTO (sin texto placeholder).
                val promo = bannerPromoState.value
                // Only one of the two lower sections is built. The promo value read just above is
                // used only by the non-business branch.
                if (esEmpresa) {
                    // ── Fila: widget de saldo ─────────────────────────────────────
                    // Label+monto arriba a la izquierda.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(80.dp) // Altura fija
                            .clip(RoundedCornerShape(18.dp))
                            .pawBackground()
                            .bounceClick(0.97f) {
                                // The sound plays before the callback, so it is heard even if the
                                // callback navigates away.
                                SoundManager.tap()
                                onMetricasClick()
                            }
                            .padding(start = 22.dp, top = 14.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        Column {
                            // The label is drawn in the primary text colour at 75% alpha, which
                            // sets it below the amount visually.
                            Text("Mi saldo", color = textPrimary.copy(alpha = 0.75f), fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                            Text(formatSaldo(saldoTotal), color = textPrimary, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
                        }
                    }
                    Spacer(Modifier.height(16.dp))
                } else {
                    // Solo intentar si hay promo activa + URL de imagen.
                    val uriHandler = LocalUriHandler.current
                    // The banner shows only when all three conditions hold. For example, an active
                    // promo with a blank `imagenUrl` still leaves the empty spacer.
                    val showPromo = promo != null && promo.activo && !promo.imagenUrl.isNullOrBlank()
                    Crossfade(
                        targetState = showPromo,
                        label = "bannerPromo"
                    ) { activo ->
                        if (activo && promo != null) {
                            // When `imagenUrls` is empty, the single `imagenUrl` is used instead.
                            // `showPromo` already ensured that URL is not blank, so the carousel
                            // always gets at least one page.
                            PromoBannerCarousel(
                                imagenUrls = promo.imagenUrls.ifEmpty { listOfNotNull(promo.imagenUrl) },
                                onClick = {
                                    promo.link?.let {
                                        // Any exception from openUri is discarded, so a link that
                                        // cannot be opened leaves the header as it is. A null
                                        // link makes the tap do nothing.
                                        runCatching { uriHandler.openUri(it) }
                                    }
                                }
                            )
                        } else {
                            // Espacio muerto: sin texto "sin promos activas".
                            Spacer(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(0.dp)
                            )
                        }
                    }
                    // Both branches end with the same 16dp gap, so the header's bottom spacing
                    // does not depend on the account type.
                    Spacer(Modifier.height(16.dp))
                }


            }

            // ── Mascot — sobrepuesto en la esquina inferior derecha del header ──
            AsyncImage(
                model = R.drawable.mascota, contentDescription = "Mascota Falalá",
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .offset(x = (-22).dp, y = (-16).dp)
                    .width(108.dp)
                    .height(148.dp),
                contentScale = ContentScale.Fit
            )
        }
    }
}

/** Valor compacto sobre su etiqueta; tocable solo si hay onClick. */
@Composable
private fun SmallStat(value: String, label: String, onClick: (() -> Unit)?) {
    // The column is clickable only when a handler is given. Each call in this file passes null, so
    // the counters do not respond to taps.
    Column(
        modifier = if (onClick != null) Modifier.clickable { SoundManager.tap(); onClick() } else Modifier,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The value is shown above its label and both are centred, so each counter stays as wide
        // as its longer text.
        Text(value, color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
        Text(label, color = textSecondary, fontSize = 10.sp)
    }
}

/** Banner promocional; con varias imágenes se desliza entre ellas. */
@Composable
private fun PromoBannerCarousel(imagenUrls: List<String>, onClick: () -> Unit) {
    // The page count is read from the lambda. A single URL gives a one-page pager with nothing to
    // swipe to.
    val pager = rememberPagerState { imagenUrls.size }
    HorizontalPager(
        state = pager,
        modifier = Modifier.fillMaxWidth().height(110.dp).clip(RoundedCornerShape(18.dp))
            .clickable { SoundManager.tap(); onClick() }
    ) { i ->
        AsyncImage(
            model = imagenUrls[i], contentDescription = "Banner promocional",
            modifier = Modifier.fillMaxSize().background(Color(0xFFF4F4F4)), contentScale = ContentScale.Crop
        )
    }
}

/** Saldo en pesos sin decimales: 20000.0 → "$20.000". */
private fun formatSaldo(saldo: Double): String = formatCOP(saldo)

/**
 * Passes the receiver to the top-level `compactN(Int)`, so the counters above can call it as
 * `value.compactN()`.
 */
private fun Int.compactN(): String = compactN(this)
