/*
 * Reusable Compose UI pieces: an animated shimmer placeholder, an image that shows that shimmer
 * while Coil loads it and a flat fill if loading fails, a press-to-shrink click modifier with a
 * haptic pulse, loading skeletons for a card and a detail page, a chevron background pattern, and
 * conversation colours. ShimmerBox is the shared building block: FalalImage and
 * TarjetasPageSkeleton place instances of it, and each instance runs its own infinite transition.
 * The Modifier extensions chain onto whatever modifier the caller passes.
 */
package com.example.falalapp.ui.component

import android.view.HapticFeedbackConstants
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.compose.AsyncImagePainter

/**
 * Placeholder con shimmer: se renderiza un degradado que recorre el fondo.
 */
@Composable
fun ShimmerBox(modifier: Modifier = Modifier) {
    // tx sweeps linearly from -600 to 1800 px every 1100 ms and then jumps back, so the bright
    // band enters from the left and leaves past the right; these are raw pixels, not dp.
    val t = rememberInfiniteTransition(label = "shimmer")
    val tx by t.animateFloat(
        initialValue = -600f, targetValue = 1800f,
        animationSpec = infiniteRepeatable(tween(1100, easing = LinearEasing), RepeatMode.Restart),
        label = "shimmer_x"
    )
    val base = Color(0xFFEBEBEB)
    val highlight = Color(0xFFF6F6F6)
    // The gradient runs from (tx, 0) to (tx + 700, 300), a diagonal band; with three evenly spaced
    // stops the highlight sits at the midpoint, e.g. (350, 150) when tx = 0, and outside the band
    // the default clamp mode paints base.
    Box(
        modifier.background(
            Brush.linearGradient(
                colors = listOf(base, highlight, base),
                start = Offset(tx, 0f),
                end = Offset(tx + 700f, 300f)
            )
        )
    )
}

/**
 * Imagen con shimmer mientras carga y fondo neutro si falla.
 * Usa AsyncImage (loader global de Coil).
 */
@Composable
fun FalalImage(
    model: Any?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop
) {
    // Keying remember on model resets the state to Empty when the model changes, so a previous
    // Error fill does not linger over a new request; onState then updates it on each painter
    // transition, which recomposes the when below.
    var state by remember(model) { mutableStateOf<AsyncImagePainter.State>(AsyncImagePainter.State.Empty) }
    Box(modifier, contentAlignment = Alignment.TopStart) {
        AsyncImage(
            model = model,
            contentDescription = contentDescription,
            modifier = Modifier.fillMaxSize(),
            onState = { state = it },
            contentScale = contentScale
        )
        // The overlays are declared after AsyncImage, so they draw on top of it; Success and Empty
        // add nothing, leaving the painted image visible.
        when (state) {
            is AsyncImagePainter.State.Loading -> ShimmerBox(Modifier.fillMaxSize())
            is AsyncImagePainter.State.Error -> Box(Modifier.fillMaxSize().background(Color(0xFFEEEEEE)))
            else -> {}
        }
    }
}

/**
 * Efecto "bounce": al presionar el elemento rebota (se achica un poquito y vuelve
 * con resorte), a la vez que hace un pulso suave de vibracion.
 */
fun Modifier.bounceClick(scaleDown: Float = 0.93f, onClick: () -> Unit): Modifier = composed {
    // composed gives each element that uses this modifier its own remembered pressed flag and
    // animation.
    val view = LocalView.current
    var pressed by remember { mutableStateOf(false) }
    // The spring animates toward scaleDown while pressed and back to 1 on release; medium-bouncy
    // damping makes it overshoot slightly on the way back.
    val scale by animateFloatAsState(
        targetValue = if (pressed) scaleDown else 1f,
        animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessHigh),
        label = "bounce"
    )
    this
        .scale(scale)
        .pointerInput(onClick) {
            // onPress suspends in tryAwaitRelease, which returns false when the gesture is
            // cancelled, so onClick fires only on a real release, while pressed is reset in both
            // cases.
            detectTapGestures(
                onPress = {
                    pressed = true
                    view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY) // pulso suave
                    val released = tryAwaitRelease()
                    pressed = false
                    if (released) onClick()
                }
            )
        }
}

/** Esqueleto en forma de card de tarjeta. */
@Composable
fun TarjetaCardSkeleton(modifier: Modifier = Modifier) {
    // Plain empty card of fixed 218 dp height with no shimmer inside; its width comes from the
    // caller's modifier.
    Card(
        modifier = modifier.height(218.dp),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {}
}

/**
 * Esqueleto de la pantalla de detalle de una tarjeta mientras carga.
 */
@Composable
fun TarjetasPageSkeleton() {
    // Hero a ancho completo con un panel blanco de bordes redondeados que lo
    // traspasa. Solo caja y boton atras -> SIN bloque de precio ni CTAs.
    Box(Modifier.fillMaxSize()) {
        // The hero is 280 dp tall and the panel below starts at 252 dp, so the panel overlaps it
        // by 28 dp, the same as its corner radius, letting the rounded corners sit over the
        // shimmer.
        ShimmerBox(Modifier.fillMaxWidth().height(280.dp))     // cuerpo de la caja
        // Declared after the hero so it draws on top; statusBarsPadding keeps it below the status
        // bar.
        Box(                                                   // boton atras
            Modifier.statusBarsPadding().padding(12.dp).size(38.dp).clip(CircleShape)
                .background(Color(0xFFDDDDDD))
        )
        // Padding before clip moves the panel down, background after clip paints only the rounded
        // area, and the last padding insets the content without shrinking the white fill.
        Column(
            Modifier
                .fillMaxWidth()
                .padding(top = 252.dp)
                .clip(RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp))
                .background(Color.White)
                .padding(start = 20.dp, top = 20.dp, end = 20.dp)
        ) {
            ShimmerBox(Modifier.width(80.dp).height(11.dp).clip(RoundedCornerShape(5.dp))) // eyebrow
            Spacer(Modifier.height(9.dp))
            ShimmerBox(Modifier.width(200.dp).height(22.dp).clip(RoundedCornerShape(8.dp))) // titulo
            Spacer(Modifier.height(8.dp))
            ShimmerBox(Modifier.fillMaxWidth().height(12.dp).clip(RoundedCornerShape(5.dp)))
            Spacer(Modifier.height(5.dp))
            ShimmerBox(Modifier.width(160.dp).height(12.dp).clip(RoundedCornerShape(5.dp)))
            Spacer(Modifier.height(20.dp))
            // fila de stats
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                repeat(3) { i ->
                    Column(
                        Modifier.weight(1f),
                        horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally
                    ) {
                        ShimmerBox(Modifier.width(36.dp).height(17.dp).clip(RoundedCornerShape(5.dp)))
                        Spacer(Modifier.height(4.dp))
                        ShimmerBox(Modifier.width(58.dp).height(10.dp).clip(RoundedCornerShape(4.dp)))
                    }
                    // Only i = 0 and 1 add a spacer, giving two separators between three columns
                    // and none after the last.
                    if (i < 2) Spacer(Modifier.width(1.dp))
                }
            }
            Spacer(Modifier.height(18.dp))
            // bloque ancho + boton cuadrado
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                // weight(1f) takes the width left after the 10 dp spacer and the 46 dp square.
                ShimmerBox(Modifier.weight(1f).height(46.dp).clip(RoundedCornerShape(14.dp)))
                Spacer(Modifier.width(10.dp))
                ShimmerBox(Modifier.size(46.dp).clip(RoundedCornerShape(14.dp)))
            }
        }
    }
}

/**
 * Trama de chevrones "^" semitransparentes dibujada detras del contenido.
 * Distribucion alternada movida medio tile por hilera.
 */
fun Modifier.brandChevrons(alpha: Float = 0.07f): Modifier = this.drawBehind {
    val col = Color.White.copy(alpha = alpha)
    // All sizes are converted to pixels once per draw; at density 1, step = 26 px and half = 13
    // px.
    val step = 26.dp.toPx()
    val half = step / 2f
    val arm = 7.dp.toPx()
    val stroke = 2.dp.toPx()
    var y = half; var row = 0
    // Both loops run one step past the bounds so chevrons keep appearing right up to the right and
    // bottom edges.
    while (y < size.height + step) {
        // Odd rows shift by half a step to stagger the grid, e.g. row 0 at x = 0, 26, 52 and row 1
        // at x = 13, 39, 65 at density 1.
        val offset = if (row % 2 == 0) 0f else half
        var x = offset
        while (x < size.width + step) {
            // The two strokes meet at the apex (x, y) and fall arm pixels down to each side,
            // forming a caret.
            drawLine(col, Offset(x - arm, y + arm), Offset(x, y), stroke)
            drawLine(col, Offset(x, y), Offset(x + arm, y + arm), stroke)
            x += step
        }
        y += step; row++
    }
}

// Colores de la bandeja de conversaciones, al estilo de WhatsApp
val WppGreen = Color(0xFF25D366)
/**
 * Primary and secondary text colours for the conversation list, used together with the green
 * above.
 */
val WppTextPrimary = Color(0xFF111B21)
val WppTextSecondary = Color(0xFF667781)
