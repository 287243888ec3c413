/*
 * Renders the top of a place detail list: a tappable hero area with back, share and favourite
 * buttons and a photo counter, then a white card with location, name, verified badge, short
 * description, view/contact/rating stats and a two-tab selector. Both pieces are extension
 * composables on LazyItemScope, so they are emitted as items of a lazy list. All changing screen
 * state (lightbox index, favourite flags, the lugar map, the selected tab) lives in MutableState
 * holders owned by the caller; these composables read them and write new values only from click
 * handlers. Every button plays a SoundManager cue before doing its work.
 */
package com.example.falalapp.ui.screen

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.falalapp.UserProfile
import com.example.falalapp.network.ApiClient
import com.example.falalapp.ui.component.FalalaIcon
import com.example.falalapp.ui.component.PhosphorIcon
import com.example.falalapp.ui.component.bounceClick
import com.example.falalapp.ui.theme.falalaBlue
import com.example.falalapp.ui.theme.falalaBlueLight
import com.example.falalapp.ui.theme.textHint
import com.example.falalapp.ui.theme.textPrimary
import com.example.falalapp.ui.theme.textSecondary
import com.example.falalapp.util.SoundManager

/**
 * Plain class, not a composable: the caller builds it with data and state holders, then calls
 * Content inside a lazy item. The MutableState fields are shared with the caller, so writes made
 * here, such as lightboxIndex on an image tap or whatever toggleFav does with favLoading, lugar
 * and esFavorito, are what trigger recomposition elsewhere.
 */
internal class LugarDetailHeroItem(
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
    private val lugar: MutableState<Map<String, Any>>,
    private val esFavorito: MutableState<Boolean>
) {
    /**
     * The 214dp box is itself the image tap target, and the back button, share/favourite row and
     * photo counter are layered on it with align; no images are drawn in this method.
     */
    @Composable
    fun LazyItemScope.Content() {
        // With an empty image list the box's click is disabled, so the lightbox is never opened at
        // an index with no image behind it.
        val hasImages = allImages.isNotEmpty()
        // Passed with indication = null, so tapping the hero shows no ripple.
        val imgInteractionSource = remember { MutableInteractionSource() }
        // Cached per lugarId, context and allVideos, and rebuilt when any of them changes.
        // Example: with 2 videos and 5 images, a tap sets the index to 2, the first image slot
        // after the two videos.
        val imgOnClick = remember(lugarId, context, allVideos) {
            {
                SoundManager.tap()
                // A view is recorded only for a positive id; with an id of 0 or less the tap still
                // plays the sound and opens the lightbox, but sends no request.
                if (lugarId > 0) {
                    // Builds a fresh UserProfile from the context instead of using the userProfile
                    // field, and sends its session id as the only map entry.
                    val sessionId = UserProfile(context).getOrCreateSessionId()
                    // The call is enqueued, so the lightbox index is set without waiting for the
                    // response; the second argument is the literal 0 on every tap.
                    ApiClient.get().registrarImageView(lugarId, 0, mapOf("sessionId" to sessionId))
                        .enqueue(LugarDetailCallback())
                }
                // Las imágenes van después de los vídeos en el lightbox
                lightboxIndex.intValue = allVideos.size
            }
        }
        // The overlays inside use statusBarsPadding, so they stay below the status bar when the
        // hero is drawn edge to edge.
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
                    // Keyed on onBack, so a new callback from the caller replaces the cached
                    // lambda; the sound plays before navigation runs.
                    SoundManager.tap()
                    onBack()
                }
            }
            // A 38dp circle of translucent black keeps the white icon readable over any photo; the
            // share and favourite buttons reuse the same size and background.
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
                // Shown only for two or more images, e.g. 5 images reads "5 fotos"; a single image
                // shows no counter, so the label never needs a singular form.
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
            // Share and favourite sit together at the top end, 8dp apart; for a guest the
            // favourite slot is not composed and share sits alone in the corner.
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
                    // Composed only while userProfile.isLoggedIn() is true. The remember key is
                    // userProfile alone; favLoading, lugar and esFavorito are captured as holders,
                    // so their current values are read at click time.
                    val favOnClick = remember(userProfile) {
                        {
                            // Taps are ignored while favLoading is true, so toggleFav is not
                            // called again until it clears the flag; the like sound plays only for
                            // accepted taps.
                            if (!favLoading.value) {
                                SoundManager.like()
                                // toggleFav receives the state holders themselves, not their
                                // values, so it can change the loading and favourite flags that
                                // this box reads below.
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
                        // While favLoading is true the heart is replaced by an 18dp spinner, which
                        // also shows that taps are being ignored.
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
     * Its parameters shadow the class fields of the same names, and shareOnClick passes exactly
     * those fields in; the tap sound is played here, not in the click lambda.
     */
    private fun shareLugar(nombre: String, desc: String, slug: String, context: Context) {
        SoundManager.tap()
        // A blank description is skipped entirely, so no empty line appears; with a blank desc the
        // text is just the heading line followed by the link.
        val texto = buildString {
            append("Mira \"$nombre\" en Falalá 🧡\n")
            if (!desc.isBlank()) append("$desc\n") // descripción completa (sin cortar)
            append("https://lugares.example/lugar/$slug")
        }
        // ACTION_SEND with type text/plain lets any app that accepts plain text receive the
        // message through EXTRA_TEXT.
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, texto)
        }
        // createChooser shows the picker with the given title on every share rather than letting a
        // default app take the intent directly.
        context.startActivity(Intent.createChooser(intent, "Compartir"))
    }
}

/**
 * Draws the info card below the hero, with rounded top corners on white and content stacked from
 * the top, ending in the two-tab header whose index is written to selectedTab for the caller to
 * switch content. A null zona or rating, or a blank ciudad or desc, drops only its own segment or
 * row.
 */
@Composable
internal fun LazyItemScope.LugarDetailItemContent(ciudad: String, nombre: String, verificado: Boolean, desc: String, zona: String?, rating: Double?, views: Int, clicks: Int, selectedTab: MutableIntState) {
    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp)).background(Color.White),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Small gap at the top of the card before the first line, which is the city row or, when
        // ciudad is blank, the name.
        Spacer(Modifier.height(8.dp))
                            // Ciudad + zona
                            if (ciudad.isNotBlank()) {
                                Row(
                                    verticalAlignment   = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.Start,
                                    modifier            = Modifier.padding(start = 20.dp)
                                ) {
                                    PhosphorIcon(name = "\uE316", tint = textHint, size = 10.sp)
                                    Spacer(Modifier.width(3.dp))
                                    // Zona follows a middle dot only when non-null: ciudad "A"
                                    // with zona "B" reads "A · B", and with zona null just "A". An
                                    // empty, non-null zona still adds the separator.
                                    Text(
                                        buildString { append(ciudad); if (zona != null) append(" · $zona") },
                                        color = textSecondary, fontSize = 10.sp
                                    )
                                }
                                // Inside the city check, so a blank ciudad leaves no extra gap
                                // above the name.
                                Spacer(Modifier.height(2.dp))
                            }
                            // Nombre
                            Text(
                                nombre,
                                color      = textPrimary,
                                fontSize   = 22.sp,
                                fontWeight = FontWeight.ExtraBold,
                                lineHeight = 26.sp,
                                modifier   = Modifier.padding(horizontal = 20.dp)
                            )
                            // Tag verificado
                            if (verificado) {
                                // The gap is inside the check, so an unverified place leaves no
                                // empty space where the badge would be.
                                Spacer(Modifier.height(6.dp))
                                // The 999dp radius is larger than half the pill's height, which
                                // gives fully round ends; the second padding comes after
                                // background, so it pads inside the pill.
                                Row(
                                    verticalAlignment   = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.Start,
                                    modifier            = Modifier
                                        .padding(horizontal = 20.dp)
                                        .clip(RoundedCornerShape(999.dp))
                                        .background(falalaBlueLight)
                                        .padding(horizontal = 10.dp, vertical = 4.dp)
                                ) {
                                    FalalaIcon("check", tint = falalaBlue, size = 13.dp)
                                    Spacer(Modifier.width(5.dp))
                                    Text("Profesional verificado", color = falalaBlue, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                                }
                            }
                            // Descripcion corta
                            if (desc.isNotBlank()) {
                                Spacer(Modifier.height(4.dp))
                                // Limited to two lines with an ellipsis, while the share text
                                // carries the full description.
                                Text(
                                    desc,
                                    color      = textSecondary,
                                    fontSize   = 12.sp,
                                    lineHeight = 17.sp,
                                    maxLines   = 2,
                                    overflow   = TextOverflow.Ellipsis,
                                    modifier   = Modifier.padding(horizontal = 20.dp)
                                )
                            }

                            // -- Stats row --
                            Row(
                                Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 2.dp),
                                horizontalArrangement = Arrangement.SpaceEvenly,
                                verticalAlignment     = Alignment.CenterVertically
                            ) {
                                // Vistas
                                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement   = Arrangement.Top) {
                                    // Counts are printed raw with no grouping, so 12500 appears as
                                    // 12500.
                                    Text("$views", color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                                    Text("Vistas", color = textSecondary, fontSize = 9.sp)
                                }
                                // The divider between views and contacts is always drawn; the
                                // second divider sits inside the rating check, so there is no
                                // trailing divider when rating is null.
                                Box(Modifier.width(1.dp).height(24.dp).background(Color(0xFFE5E7EB)))
                                // Contactos
                                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement   = Arrangement.Top) {
                                    Text("$clicks", color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                                    Text("Contactos", color = textSecondary, fontSize = 9.sp)
                                }
                                // Rating
                                if (rating != null) {
                                    Box(Modifier.width(1.dp).height(24.dp).background(Color(0xFFE5E7EB)))
                                    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement   = Arrangement.Top) {
                                        // "%.1f" rounds to one decimal in the default locale: 4.25
                                        // gives 4.3, and a locale with a decimal comma prints 4,3.
                                        Text("%.1f".format(rating), color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                                        Text("Valoracion", color = textSecondary, fontSize = 9.sp)
                                    }
                                }
                            }

            // The tab labels and the indicator bars are stacked with no gap between them.
            Column(
                Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top
        ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The list index is the value stored in selectedTab, 0 for the first tab and 1 for the
            // second; each box takes weight 1, so the two halves line up with the indicator bars
            // below.
            listOf("Fotos y videos", "Info").forEachIndexed { idx, tab ->
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .bounceClick(scaleDown = 0.96f) {
                            SoundManager.tab()
                            // The index is written even when that tab is already selected; the
                            // caller's state decides what content is shown.
                            selectedTab.intValue = idx
                        }
                        .padding(vertical = 8.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // The selected tab is drawn in textPrimary and SemiBold, the other in
                    // textSecondary and Normal weight.
                    Text(
                        tab,
                        color = if (selectedTab.intValue == idx) textPrimary else textSecondary,
                        fontSize = 13.sp,
                        fontWeight = if (selectedTab.intValue == idx) FontWeight.SemiBold else FontWeight.Normal
                    )
                }
            }
        }
        // indicador
        Row(
            modifier = Modifier.fillMaxWidth().height(2.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // repeat(2) has to match the number of tab labels above; each bar takes weight 1 to
            // sit under its tab, and only the bar at selectedTab is tinted light blue.
            repeat(2) { idx ->
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .background(if (selectedTab.intValue == idx) falalaBlueLight else Color(0xFFE5E7EB))
                )
            }
        }
            }
    }
}
