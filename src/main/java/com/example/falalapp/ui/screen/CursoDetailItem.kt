/*
 * Draws the top media area of a course detail list item, choosing one of three views from values
 * fixed in the constructor. When puedeVer is false, it shows a dimmed course image with a Premium
 * notice and a button that plays a tap sound and then calls onGoldClick. When viewing is allowed
 * and a video URL exists, it hands off to CursoVideoPlayer. Otherwise it shows the course image or
 * a "coming soon" text. Content is an extension on LazyItemScope, so it is called from inside a
 * lazy list item.
 */
package com.example.falalapp.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.falalapp.ui.component.PhosphorIcon
import com.example.falalapp.ui.theme.FalalaBlue
import com.example.falalapp.ui.theme.FalalaBlueLight
import com.example.falalapp.util.SoundManager

// Renderizador visual del elemento de la lista
internal class CursoDetailItem(
    private val puedeVer: Boolean,
    private val urlActiva: String?,
    private val cursoId: Long,
    private val userKey: String?,
    private val imagenUrl: String?,
    private val onGoldClick: () -> Unit,
) {

    /**
     * Holds no state of its own: every branch is picked from immutable constructor fields, so
     * showing something different needs a new instance.
     */
    @Composable
    fun LazyItemScope.Content() {
        // Contenedor del video: negro, ancho completo
        Box(modifier = Modifier.fillMaxWidth().background(Color.Black)) {
            // The locked branch is checked first, so a non-null urlActiva is ignored whenever
            // puedeVer is false.
            if (!puedeVer) {
                // Imagen del curso oscurecida + aviso Premium + CTA Oro
                Box(
                    modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f),
                    contentAlignment = Alignment.Center,
                ) {
                    // Imagen del curso de fondo
                    if (imagenUrl != null) {
                        // Crop fills the 16:9 box, trimming image edges that don't match the
                        // ratio.
                        AsyncImage(
                            model = imagenUrl,
                            contentDescription = null,
                            modifier = Modifier.matchParentSize(),
                            contentScale = ContentScale.Crop,
                        )
                        // Drawn after the image so it sits on top, and 0.60 alpha leaves the image
                        // faintly visible behind the white text. With no image, the parent's black
                        // background shows instead.
                        Box(modifier = Modifier.matchParentSize().background(Color.Black.copy(alpha = 0.60f)))
                    }
                    // Centered inside the 16:9 box by the parent Box's contentAlignment.
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Top,
                    ) {
                        PhosphorIcon("\ue44e", color = GoldC, fontSize = 40.sp, filled = true)
                        Spacer(Modifier.height(10.dp))
                        Text("Contenido exclusivo Premium", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(12.dp))
                        // The tap sound plays before the callback runs.
                        Button(
                            onClick = { SoundManager.tap(); onGoldClick() },
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = FalalaBlueLight, contentColor = FalalaBlue),
                        ) {
                            Text("Comprar con Oro", fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            } else {
                if (urlActiva != null) {
                    // userKey must be non-null whenever playback is allowed and a URL exists; a
                    // null value throws NullPointerException at the !! before the player is
                    // composed.
                    CursoVideoPlayer(urlActiva, cursoId, userKey!!)
                } else {
                    // Uses the same 16:9 ratio as the locked view, so both placeholders take the
                    // same height.
                    Box(modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f), contentAlignment = Alignment.Center) {
                        // Mostrar imagen del curso mientras no hay URL de video
                        if (imagenUrl != null) {
                            AsyncImage(
                                model = imagenUrl,
                                contentDescription = null,
                                modifier = Modifier.matchParentSize(),
                                contentScale = ContentScale.Crop,
                            )
                        } else {
                            // Shown only when there is no image; when an image exists, no message
                            // appears.
                            Text("El video estará disponible pronto", color = Color.White.copy(alpha = 0.7f), fontSize = 13.sp)
                        }
                    }
                }
            }
        }

    }
}
