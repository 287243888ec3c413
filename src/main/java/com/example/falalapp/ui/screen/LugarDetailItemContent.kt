package com.example.falalapp.ui.screen

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.falalapp.UserProfile
import com.example.falalapp.network.ApiClient
import com.example.falalapp.ui.component.PhosphorIcon
import com.example.falalapp.ui.component.bounceClick
import com.example.falalapp.util.SoundManager

/**
 * Renders the header item of the place detail list. It writes to lightboxIndex, favLoading, lugar
 * and esFavorito, which the caller owns.
 */
internal class LugarDetailItemContent(
    private val allImages: List<String>,
    private val lugarId: Int,
    private val context: Context,
    private val allVideos: List<VideoEntry>,
    private val lightboxIndex: MutableIntState,
    private val onBack: () -> Unit,
    private val nombre: String,
    private val desc: String,
    private val slug: String,
    private val userProfile: UserProfile,
    private val favLoading: MutableState<Boolean>,
    private val lugar: MutableState<Map<String, Any>?>,
    private val esFavorito: MutableState<Boolean>
) {
    /**
     * Declared on LazyItemScope so it can be emitted as a LazyColumn item.
     */
    @Composable
    fun LazyItemScope.Content() {
        val hasImages = allImages.isNotEmpty()
        val imgInteractionSource = remember { MutableInteractionSource() }
        // The keys rebuild this handler when allVideos changes, so the lightbox index it sets
        // stays in step with the current video count.
        val imgOnClick = remember(lugarId, context, allVideos) {
            {
                SoundManager.tap()
                // Only a positive lugarId registers a view; otherwise the tap sound and the
                // lightbox still run.
                if (lugarId > 0) {
                    // The session id comes from a UserProfile built from context, not from
                    // userProfile; the request is enqueued, so opening the lightbox never waits
                    // for it.
                    val sessionId = UserProfile(context).getOrCreateSessionId()
                    ApiClient.get().registrarImageView(lugarId, 0, mapOf("sessionId" to sessionId))
                        .enqueue(RegistrarImageViewCallback())
                }
                // Las imágenes van después de los vídeos en el lightbox
                lightboxIndex.intValue = allVideos.size
            }
        }
        // Clicks are disabled when there are no images, so no sound, view registration or lightbox
        // happens. indication = null gives no ripple over the header.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(214.dp)
                .clickable(
                    interactionSource = imgInteractionSource, 
                    indication = null, 
                    enabled = hasImages, 
                    onClick = imgOnClick
                )
        ) {
            // Botón atrás (top-left)
            val onBackClick = remember(onBack) {
                {
                    SoundManager.tap()
                    onBack()
                }
            }
            // statusBarsPadding keeps the button below the status bar, since the header image runs
            // under it.
            Box(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .statusBarsPadding()
                    .padding(8.dp)
                    .size(38.dp)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.36f))
                    .bounceClick(onClick = onBackClick),
                contentAlignment = Alignment.Center
            ) { PhosphorIcon("\ue058", color = Color.White, size = 17.sp) }

            // Contador de fotos (bottom-right)
            if (allImages.size > 1) {
                Row(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(12.dp)
                        .clip(RoundedCornerShape(50))
                        .background(Color.Black.copy(0.5f))
                        .padding(horizontal = 10.dp, vertical = 5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(5.dp)
                ) {
                    PhosphorIcon("\ue836", color = Color.White, size = 13.sp)
                    Text(
                        text = "${allImages.size} fotos",
                        color = Color.White,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }

            // Compartir y Favorito (top-right)
            val shareOnClick = remember(nombre, desc, slug, context) {
                { shareLugar(nombre, desc, slug, context) }
            }
            Row(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .statusBarsPadding()
                    .padding(8.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Compartir (share)
                Box(
                    modifier = Modifier
                        .size(38.dp)
                        .clip(CircleShape)
                        .background(Color.Black.copy(alpha = 0.36f))
                        .bounceClick(0.88f, onClick = shareOnClick),
                    contentAlignment = Alignment.Center
                ) { PhosphorIcon("\ue406", color = Color.White, size = 17.sp) }

                // Favorito (heart) — solo si logueado
                if (userProfile.isLoggedIn()) {
                    // This lambda is cached per userProfile but reads favLoading.value when
                    // clicked, so the guard below sees the current state.
                    val favOnClick = remember(userProfile) {
                        {
                            // Ignoring taps while a toggle is in flight stops a second request
                            // from flipping esFavorito twice.
                            if (!favLoading.value) {
                                SoundManager.like()
                                toggleFav(userProfile, lugar, favLoading, esFavorito)
                            }
                        }
                    }
                    Box(
                        modifier = Modifier
                            .size(38.dp)
                            .clip(CircleShape)
                            .background(Color.Black.copy(alpha = 0.36f))
                            .bounceClick(0.88f, onClick = favOnClick),
                        contentAlignment = Alignment.Center
                    ) {
                        // The spinner replaces the heart for as long as favLoading is true.
                        if (favLoading.value) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(18.dp),
                                color = Color.White,
                                strokeWidth = 2.dp
                            )
                        } else {
                            // Relleno rojo si es favorito, blanco si no
                            PhosphorIcon(
                                "\ue2a8",
                                color = if (esFavorito.value) Color(0xFFE53935) else Color.White,
                                size = 17.sp,
                                filled = esFavorito.value
                            )
                        }
                    }
                }
            }
        }

    }

    /**
     * With nombre "Playa" and a blank desc, the text has two lines: the "Mira" line, then the link
     * built from slug.
     */
    private fun shareLugar(nombre: String, desc: String, slug: String, context: Context) {
        SoundManager.tap()
        val texto = buildString {
            append("Mira \"$nombre\" en Falalá 🧡\n")
            if (!desc.isBlank()) append("$desc\n") // descripción completa (sin cortar)
            append("https://lugares.example/lugar/$slug")
        }
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, texto)
        }
        // The chooser lets the user pick the target app each time instead of using a default.
        context.startActivity(Intent.createChooser(intent, "Compartir"))
    }
}
