/*
 * Shows the detail screen of one place from a JSON string: the string is parsed once into a map,
 * that map is later replaced by the fuller detail fetched by slug, and the labels, lists and media
 * on screen are derived from it on each recomposition. Network calls are enqueued with Retrofit
 * callbacks that write into Compose state, so reviews, favourite status, social counts and
 * per-item media stats fill in as replies arrive, while network failures leave earlier values in
 * place. The gallery tab puts videos first and images after in one list, and the global index into
 * that list drives the thumbnail grid, the fullscreen pager and the split between video and image
 * stats. Helpers below render ratings, contact buttons, the info tab, comment sheets and a cached,
 * looping video player.
 */
package com.example.falalapp.ui.screen

import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.lazy.LazyItemScope
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.TextureView
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import coil.compose.AsyncImage
import com.example.falalapp.AppAnalytics
import com.example.falalapp.AppCache
import com.example.falalapp.UserProfile
import com.example.falalapp.VideoCache
import com.example.falalapp.model.ImageStats
import com.example.falalapp.model.Lugar
import com.example.falalapp.model.Resena
import com.example.falalapp.model.TarjetaSocial
import com.example.falalapp.model.VideoComentario
import com.example.falalapp.model.VideoStats
import com.example.falalapp.network.ApiClient
import com.example.falalapp.ui.component.IconBadge
import com.example.falalapp.ui.component.PhosphorIcon
import com.example.falalapp.ui.component.bounceClick
import com.example.falalapp.ui.theme.Coral
import com.example.falalapp.ui.theme.GoldEnd
import com.example.falalapp.ui.theme.GoldStart
import com.example.falalapp.ui.theme.PurpleMain
import com.example.falalapp.ui.theme.TextHint
import com.example.falalapp.ui.theme.FalalaBlue
import com.example.falalapp.ui.theme.FalalaBlueLight
import com.example.falalapp.ui.theme.TextPrimary
import com.example.falalapp.ui.theme.TextSecondary
import com.example.falalapp.ui.theme.pawBackground
import com.example.falalapp.ui.theme.textHint
import com.example.falalapp.ui.theme.textPrimary
import com.example.falalapp.ui.theme.textSecondary
import com.example.falalapp.util.SoundManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlin.collections.emptyList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response


/**
 * One shared Gson instance; parsing into Map<String, Any> yields Double for every JSON number,
 * which is why ids below are read with as? Double and then converted with toInt().
 */
private val gson = Gson()
/**
 * The anonymous TypeToken subclass captures the full Map<String, Any> type, which a plain class
 * literal would lose to erasure.
 */
private val mapType = object : TypeToken<Map<String, Any>>() {}.type

// ── Parseo de todos los videos del lugar (un item por cada video que tenga URL reproducible) ──
// Saltamos los links de YouTube.

private fun parseAllVideos(lugar: Map<String, Any>): List<VideoEntry> {
    // A missing or non-list videos field gives an empty list, so the gallery then shows images
    // only.
    val videos = lugar["videos"] as? List<*> ?: return emptyList()
    // Entries that are not maps, have no usable URL or point to a filtered host are dropped by
    // mapNotNull, so the indices of the result count only playable videos; the stats requests and
    // the pager rely on those indices.
    return videos.mapNotNull { raw ->
        val v = raw as? Map<*, *> ?: return@mapNotNull null
        // hlsUrl is tried first; when it is null or blank, resolveUrl returns null and url is
        // tried instead, so a blank hlsUrl with a relative url plays the prefixed url.
        val playable = resolveUrl(v["hlsUrl"]?.toString()) ?: resolveUrl(v["url"]?.toString())
            ?: return@mapNotNull null
        // URLs de YouTube (youtube.com / youtu.be) se descartan
        if (playable.contains("youtube.com") || playable.contains("youtu.be")) return@mapNotNull null
        // The thumbnail may stay null; the unified media list then falls back to the cover image.
        VideoEntry(
            playUrl   = playable,
            thumbnail = resolveUrl(v["thumbnail"]?.toString())
        )
    }
}

/**
 * Null and blank give null, which callers use to skip the entry; a value starting with a slash is
 * treated as a path on the fixed media host and gets that host prepended; any other value is
 * returned unchanged.
 */
private fun resolveUrl(raw: String?): String? = when {
    raw.isNullOrBlank() -> null
    raw.startsWith("/")  -> "https://media-host.example$raw"
    else                 -> raw
}

// ── Construcción del ExoPlayer de detalle ─────────────────────────────────────
private fun buildDetailPlayer(context: android.content.Context): ExoPlayer {
    // The application context is used for the cache, the upstream source and the player, so the
    // player keeps no reference to the calling screen.
    val appCtx = context.applicationContext
    // Reads go through the shared video cache first and fall back to the network source; with
    // FLAG_IGNORE_CACHE_ON_ERROR, a cache error makes later reads bypass the cache instead of
    // failing playback.
    val cacheDataSource = CacheDataSource.Factory()
        .setCache(VideoCache.get(appCtx))
        .setUpstreamDataSourceFactory(DefaultDataSource.Factory(appCtx))
        .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
    // The built player has no media item; a caller must set one and call prepare before anything
    // plays.
    return ExoPlayer.Builder(appCtx)
        .setMediaSourceFactory(DefaultMediaSourceFactory(cacheDataSource))
        .build()
        .apply {
            // Fills the view and crops the overflow instead of letterboxing.
            videoScalingMode = androidx.media3.common.C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING
            // Loops the single item indefinitely.
            repeatMode       = androidx.media3.common.Player.REPEAT_MODE_ONE
            // Playback starts as soon as the player is prepared.
            playWhenReady    = true
        }
}


// ── Estrellas ─────────────────────────────────────────────────────────────────

@Composable
fun RatingStars(rating: Double, size: androidx.compose.ui.unit.TextUnit) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Rounds the rating to the nearest whole star: 3.5 rounds to 4 filled stars and 3.4 to 3;
        // values above 5 fill all five stars and negative values fill none.
        repeat(5) { i ->
            Text(
                text = "★",
                color = if (i < Math.round(rating)) Color(0xFFFFB300) else Color(0xFFE5E7EB),
                fontSize = size
            )
            // The spacer goes only between stars, so five stars get four gaps.
            if (i < 4) Spacer(Modifier.width(2.dp))
        }
    }
}

// ── Header de info-card ───────────────────────────────────────────────────────
@Composable
internal fun InfoCardHeader(icon: String, title: String) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Fixed badge metrics keep every info card header the same size.
        IconBadge(
            emoji = icon,
            size = 34.dp,
            fontSize = 15.sp,
            cornerRadius = 11.dp,
            stroke = 2.5.dp
        )
        Text(
            text = title,
            color = textPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Any parse exception, or a null result such as for empty input, becomes an empty map, so the
 * screen still renders with blank fields instead of crashing.
 */
private fun jsonToMap(json: String): Map<String, Any> =
    runCatching { gson.fromJson<Map<String, Any>>(json, mapType) }.getOrNull() ?: emptyMap()

@Composable
private fun DetailCtaRound(icon: String, onClick: () -> Unit) {
    // A square tappable tile with rounded corners; bounceClick carries the click, so the whole 52
    // dp box responds.
    Box(
        modifier = Modifier.size(52.dp).clip(RoundedCornerShape(14.dp))
            .background(FalalaBlueLight.copy(alpha = 0.18f)).bounceClick(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        PhosphorIcon(icon, color = PurpleMain, fontSize = 19.sp)
    }
}

/**
 * Integer division drops the remainder: 2500 gives "2K", 1000 gives "1K" and 999 stays "999".
 */
internal fun formatPrice(p: Long): String = if (p >= 1000) "${p / 1000}K" else p.toString()


@Composable
fun LugarDetailScreen(
    lugarJson: String,
    userProfile: UserProfile,
    onBack: () -> Unit,
    onChatClick: (lugarId: Int, lugarNombre: String) -> Unit
) {
    // Keyed on the JSON string, so the parse runs once per distinct input rather than on every
    // recomposition.
    val initial = remember(lugarJson) { jsonToMap(lugarJson) }
    // Starts with the passed-in data and is later overwritten by the full detail; the holder
    // itself is handed to the hero item so it can read or replace the map.
    val lugarState = remember { mutableStateOf(initial) }
    var lugar by lugarState
    // Datos sociales — primero del cache global
    var social by remember {
        // A cached social card shows immediately if one exists; the fresh stats request below
        // replaces it.
        val lid = initial["id"] as? Double
        mutableStateOf(lid?.toInt()?.let { AppCache.getSocial(it.toString()) })
    }
    // Null until the first review list arrives; the Info tab treats null as having no reviews.
    val resenasState = remember { mutableStateOf<Resena.Lista?>(null) }
    var resenas by resenasState

    // Mi reseña
    var miEstrellas  by remember { mutableIntStateOf(0) }
    // Stars and comment are filled from the user's saved review and edited by the rating dialog; 0
    // stars means there is no review yet.
    var miComentario by remember { mutableStateOf("") }
    var showRateDialog by remember { mutableStateOf(false) }
    // While true, this blocks closing the dialog and sending again until the post gets a reply.
    var enviandoResena by remember { mutableStateOf(false) }

    // Estado de favorito
    val esFavoritoState = remember { mutableStateOf(false) }
    // The holders, not just the values, are passed to the hero item and to toggleFav, so callbacks
    // there can write back into this screen's state.
    var esFavorito by esFavoritoState
    val favLoadingState = remember { mutableStateOf(false) }
    var favLoading by favLoadingState

    // Used for intents, analytics session ids and building the user profile inside click handlers.
    val context = LocalContext.current

    // The id comes from initial, so a reload after posting a review asks for the same place even
    // after lugar is replaced.
    fun cargarResenas() = cargarResenas(initial, resenasState)

    // Runs once on entering composition; the favourite flag is found by looking this place up in
    // the full list of the user's favourite ids.
    LaunchedEffect(Unit) {
        if (userProfile.isLoggedIn()) {
            // Without a numeric id there is nothing to match, so the flag stays false.
            val id = initial["id"] as? Double ?: return@LaunchedEffect
            val bearerToken = "Bearer ${userProfile.getUserToken()}"
            ApiClient.get().getFavoritosIds(bearerToken).enqueue(object : Callback<List<Int>> {
                override fun onResponse(call: Call<List<Int>>, response: Response<List<Int>>) {
                    if (response.isSuccessful) {
                        // A body without ids leaves the place marked as not a favorite. For
                        // example, ids [3, 7] with id 7.0 gives true.
                        esFavorito = id.toInt() in (response.body() ?: emptyList())
                    }
                }
                // A network failure leaves the flag as it was.
                override fun onFailure(call: Call<List<Int>>, t: Throwable) {}
            })
        }
    }

    // Fires every request about the place once; they are enqueued and run in parallel, and each
    // reply writes its own piece of state whenever it arrives, so no order between them is
    // assumed.
    LaunchedEffect(Unit) {
        // ── Carga de lugar en paralelo ──
        cargarResenas()

        // The user's own review is fetched only with a session, because the call needs the bearer
        // token.
        if (userProfile.isLoggedIn()) {
            (initial["id"] as? Double)?.toInt()?.let { lid ->
                ApiClient.get().getMiResena("Bearer ${userProfile.getUserToken()}", lid)
                    .enqueue(object : Callback<Resena> {
                        override fun onResponse(call: Call<Resena>, response: Response<Resena>) {
                            // Only a body fills the form. Error replies have no body, so the stars
                            // stay 0 and the comment stays empty.
                            val mi = response.body()
                            if (mi != null) {
                                // Missing stars arrive as 0.
                                miEstrellas  = mi.estrellas
                                miComentario = mi.comentario ?: ""
                            }
                        }
                        override fun onFailure(call: Call<Resena>, t: Throwable) {}
                    })
            }
        }

        val idDouble = initial["id"] as? Double
        if (idDouble != null) {
            val lid = idDouble.toInt()
            // Social stats are fetched by the id as a string, with or without a session.
            ApiClient.get().getSocialStats(lid.toString()).enqueue(object : Callback<TarjetaSocial> {
                override fun onResponse(call: Call<TarjetaSocial>, response: Response<TarjetaSocial>) {
                    // A successful reply refreshes both this screen and the shared cache, so the
                    // next opening of this place starts from these numbers.
                    if (response.isSuccessful && response.body() != null) {
                        social = response.body()
                        // Actualizar también el cache global para consistencia
                        AppCache.putSocial(lid.toString(), response.body()!!)
                    }
                }
                override fun onFailure(call: Call<TarjetaSocial>, t: Throwable) {}
            })
        }

        // The full detail is looked up by the slug from the initial data; without a slug, the
        // screen keeps the data it was opened with.
        val slug = initial["slug"]?.toString()
        if (!slug.isNullOrBlank()) {
        ApiClient.get().getLugar(slug).enqueue(object : Callback<Lugar.Detalle> {
            override fun onResponse(call: Call<Lugar.Detalle>, response: Response<Lugar.Detalle>) {
                if (response.isSuccessful) {
                    // Assigning lugar recomposes everything derived below and, because the media
                    // list and stats maps are remembered on lugar, restarts the stats fetch.
                    response.body()?.lugar?.let { lugar = it }
                }
            }
            override fun onFailure(call: Call<Lugar.Detalle>, t: Throwable) {}
        })

        // POST en background
        AppAnalytics.cardVista()
        // The session id is created on first use and reused after that, so repeated views in one
        // session share it.
        val sessionId = UserProfile(context).getOrCreateSessionId()
        ApiClient.get().postCardView(
            mapOf("slug" to slug, "src" to "app", "sessionId" to sessionId)
        ).enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {}
            override fun onFailure(call: Call<Void>, t: Throwable) {
                // Failures are only logged; nothing on screen depends on this call.
                android.util.Log.w("CardViewFlyer", "FAILED No se pudo registrar vista: ${t.message}")
            }
        })
        }
    }

    // ── Datos derivados ──────────────────────────────
    val nombre      = lugar["nombre"]?.toString() ?: ""
    val slug        = lugar["slug"]?.toString() ?: ""
    val tipo        = lugar["tipo"]?.toString() ?: ""
    // Only these two types can carry a verification badge; for every other type, verificado is
    // false.
    val esProf      = tipo == "profesional" || tipo == "servicio"
    val verificado  = if (esProf) lugar["estado_verificacion"]?.toString() == "aprobado" else false
    // The short description wins over the full one; if both are missing, the result is an empty
    // string.
    val desc        = lugar["descripcion_corta"]?.toString() ?: lugar["descripcion"]?.toString() ?: ""
    val descLarga   = lugar["descripcion_larga"]?.toString() ?: ""

    @Suppress("UNCHECKED_CAST")
    val imagenes: Map<*, *>? = lugar["imagenes"] as? Map<*, *>
    val portada: String?     = imagenes?.get("portada")?.toString()
    // A non-list gallery gives an empty list, and null entries are skipped.
    val galeria: List<String> = (imagenes?.get("galeria") as? List<*>)
        ?.mapNotNull { it?.toString() } ?: emptyList()

    @Suppress("UNCHECKED_CAST")
    val contacto  = lugar["contacto"] as? Map<*, *>
    // A non-blank single number wins, otherwise the first entry of the plural list is used; if
    // both are missing, the value is null and the WhatsApp button is hidden.
    val whatsapp  = contacto?.get("whatsapp")?.toString()?.takeIf { it.isNotBlank() }
        ?: (contacto?.get("whatsapps") as? List<*>)?.firstOrNull()?.toString()
    // Same rule as above: the single field first, then the first entry of the list.
    val telefono  = contacto?.get("telefono")?.toString()?.takeIf { it.isNotBlank() }
        ?: (contacto?.get("telefonos") as? List<*>)?.firstOrNull()?.toString()
    val instagram = contacto?.get("instagram")?.toString()?.takeIf { it.isNotBlank() }
    val facebook  = contacto?.get("facebook")?.toString()?.takeIf { it.isNotBlank() }
    val email     = contacto?.get("email")?.toString()?.takeIf { it.isNotBlank() }
    // sitio_web is preferred over web; blank values become null, so no button is shown.
    val web       = (contacto?.get("sitio_web") ?: contacto?.get("web"))?.toString()
        ?.takeIf { it.isNotBlank() }

    @Suppress("UNCHECKED_CAST")
    val ubic      = lugar["ubicacion"] as? Map<*, *>
    val ciudad    = ubic?.get("ciudad")?.toString() ?: ""
    val zona      = ubic?.get("zona")?.toString()?.takeIf { it.isNotBlank() }
    val direccion = ubic?.get("direccion")?.toString() ?: ""
    val referencias = ubic?.get("referencias")?.toString()?.takeIf { it.isNotBlank() }
    // Coordinates stay strings here; the route card only needs both of them to be present.
    val latStr    = ubic?.get("lat")?.toString()?.takeIf { it.isNotBlank() }
    val lngStr    = ubic?.get("lng")?.toString()?.takeIf { it.isNotBlank() }

    @Suppress("UNCHECKED_CAST")
    val precios       = lugar["precios"] as? Map<*, *>
    val precioDesde   = precios?.get("desde")?.toString()?.toDoubleOrNull()
    // The currency defaults to COP when the field is missing.
    val moneda        = precios?.get("moneda")?.toString() ?: "COP"
    // Each price line becomes (name, price, description); a price of "15000" or 15000.0 becomes
    // 15000L, and a missing or non-numeric price becomes 0.
    val precioDetalle = (precios?.get("detalle") as? List<*>)?.mapNotNull { item ->
        val m = item as? Map<*, *> ?: return@mapNotNull null
        Triple(
            m["nombre"]?.toString() ?: "",
            m["precio"]?.toString()?.toDoubleOrNull()?.toLong() ?: 0L,
            m["descripcion"]?.toString() ?: ""
        )
    } ?: emptyList()

    // A flat edadMin field wins over edad_recomendada.min; the value goes through Double, so 4.0
    // from Gson becomes 4, and a missing value stays null.
    @Suppress("UNCHECKED_CAST")
    val edadMin = (lugar["edadMin"]
        ?: (lugar["edad_recomendada"] as? Map<*, *>)?.get("min"))
        ?.toString()?.toDoubleOrNull()?.toInt()
    // Same lookup for the upper bound, with the flat field first.
    val edadMax = (lugar["edadMax"]
        ?: (lugar["edad_recomendada"] as? Map<*, *>)?.get("max"))
        ?.toString()?.toDoubleOrNull()?.toInt()

    // Categories, tags, services and activities keep only their non-null entries, as strings; a
    // missing field gives an empty list.
    @Suppress("UNCHECKED_CAST")
    val categorias  = (lugar["categorias"] as? List<*>)?.mapNotNull { it?.toString() } ?: emptyList()

    @Suppress("UNCHECKED_CAST")
    val etiquetas   = (lugar["etiquetas"] as? List<*>)?.mapNotNull { it?.toString() } ?: emptyList()

    @Suppress("UNCHECKED_CAST")
    val servicios   = (lugar["servicios"] as? List<*>)?.mapNotNull { it?.toString() } ?: emptyList()

    @Suppress("UNCHECKED_CAST")
    val actividades = (lugar["actividades"] as? List<*>)?.mapNotNull { it?.toString() } ?: emptyList()

    // Each schedule entry becomes (day, opening, closing), with empty strings for missing parts;
    // entries that are not maps are skipped.
    @Suppress("UNCHECKED_CAST")
    val horarios    = (lugar["horarios"] as? List<*>)?.mapNotNull { item ->
        val m = item as? Map<*, *> ?: return@mapNotNull null
        Triple(m["dia"]?.toString() ?: "", m["apertura"]?.toString() ?: "", m["cierre"]?.toString() ?: "")
    } ?: emptyList()

    @Suppress("UNCHECKED_CAST")
    val valoraciones  = lugar["valoraciones"] as? Map<*, *>
    // A missing or non-numeric rating stays null, which hides the stars in the Info tab unless the
    // loaded reviews supply an average.
    val rating        = valoraciones?.get("rating")?.toString()?.toDoubleOrNull()
    val totalRevs     = valoraciones?.get("total_reviews")?.toString()?.toIntOrNull()

    // Reparsed only when lugar changes, so the list identity stays stable across recompositions
    // and the media list below is not rebuilt needlessly.
    val allVideos = remember(lugar) { parseAllVideos(lugar) }
    // The cover comes first, then the gallery; the lightbox and the image stats index images in
    // this order.
    val allImages     = listOfNotNull(portada) + galeria

    val selectedTabState = remember { mutableIntStateOf(0) }
    var selectedTab   by selectedTabState   // 0=Galería, 1=Info
    // -1 means the lightbox is closed; any other value is a global index into unifiedMedia.
    val lightboxIndexState = remember { mutableIntStateOf(-1) }
    var lightboxIndex by lightboxIndexState

    // videoStats indexado por índice global dentro de allVideos
    val videoStats = remember(lugar) { mutableStateMapOf<Int, VideoStats>() }

    // Image stats are keyed by the image's index within allImages, which is its global index minus
    // the video count.
    val imageStats = remember(lugar) { mutableStateMapOf<Int, ImageStats>() }

    // ── Unified media: videos first, then images (same order as galería) ──
    val unifiedMedia = remember(allVideos, allImages) {
        // Video tiles use the video thumbnail or the cover; image tiles use the image itself as
        // thumbnail. With 2 videos and 3 images, global indices 0 and 1 are videos and 2 to 4 are
        // images.
        buildList {
            allVideos.forEach { video -> add(LugarMediaItem("video", video.playUrl, video.thumbnail ?: portada)) }
            allImages.forEach { img -> add(LugarMediaItem("image", img, img)) }
        }
    }
    val viewsCard = lugar["views_card"]?.toString()?.toDoubleOrNull()?.toInt() ?: 0
    val clicksWa  = lugar["clicks_wa"]?.toString()?.toDoubleOrNull()?.toInt() ?: 0
    val clicksApi = lugar["clicks_api"]?.toString()?.toDoubleOrNull()?.toInt() ?: 0
    // Social stats take priority; otherwise views_card is used if positive, else views, else 0.
    // With no social data, views_card 0 and views 12.0, the result is 12.
    val views     = social?.vistas
        ?: if (viewsCard > 0) viewsCard else lugar["views"]?.toString()?.toDoubleOrNull()?.toInt() ?: 0
    // Contacts follow the same order: social stats first, then clicks_wa plus clicks_api when
    // their sum is positive (2 and 3 give 5), then clicks.
    val clicks    = social?.contactos
        ?: if (clicksWa + clicksApi > 0) clicksWa + clicksApi else lugar["clicks"]?.toString()?.toDoubleOrNull()?.toInt() ?: 0
    // Zero marks an unknown id; the stats effect and the image view tracking skip it.
    val lugarId   = lugar["id"]?.toString()?.toDoubleOrNull()?.toInt() ?: 0
    // The full detail's owner wins over the initial one; a blank value or the literal text "null"
    // counts as having no owner, which hides the chat button.
    val ownerId   = (lugar["ownerId"] ?: initial["ownerId"])?.toString()?.takeIf { it.isNotBlank() && it != "null" }

    // The id, the media and the stats maps all follow lugar, and each new lugar makes new maps, so
    // keyed on the maps this fetches stats into every pair, also once the full detail arrives. The
    // token is null when the user is not logged in.
    LaunchedEffect(videoStats, imageStats) {
        // No stats are requested for an unknown id.
        if (lugarId <= 0) return@LaunchedEffect
        // Requests still go out without a token, so guests also get the counts.
        val token = userProfile.getUserToken()?.takeIf { userProfile.isLoggedIn() }?.let { "Bearer $it" }

        if (allVideos.isNotEmpty()) {
            // One request carries every video as a (lugarId, videoIndex) pair; three videos give
            // indices 0, 1 and 2.
            val items = allVideos.indices.map { i -> mapOf("lugarId" to lugarId, "videoIndex" to i) }
            // Stats are keyed "<lugarId>_<index>" and only indices of the current list are read,
            // so a reply that arrives after the list shrank cannot write a stale slot.
            ApiClient.get().batchVideoStats(token, items).enqueue(VideoBatchStatsCallback(allVideos, lugarId, videoStats))
        }

        if (allImages.isNotEmpty()) {
            // Images are batched the same way, with imageIndex counted within allImages rather
            // than within the unified list.
            val items = allImages.indices.map { i -> mapOf("lugarId" to lugarId, "imageIndex" to i) }
            ApiClient.get().batchImageStats(token, items).enqueue(ImageStatsCallback(allImages, lugarId, imageStats))
        }
    }

    // ── Diálogo de calificación ──────────────────────────────────────────
    if (showRateDialog) {
        // Outside taps and Cancel are ignored while a review is being sent, so the dialog stays
        // until the reply comes.
        AlertDialog(
            onDismissRequest = { if (!enviandoResena) showRateDialog = false },
            title = { Text("Calificar") },
            containerColor = Color.White,
            confirmButton = {
                Button(
                    onClick  = {
                        if (miEstrellas < 1 || enviandoResena) return@Button
                        SoundManager.send()
                        enviandoResena = true
                        ApiClient.get().postResena(
                            "Bearer ${userProfile.getUserToken()}",
                            lugarId,
                            mapOf("estrellas" to miEstrellas, "comentario" to miComentario)
                        ).enqueue(object : Callback<Map<String, Any>> {
                            // Any HTTP reply, success or error, ends sending, closes the dialog
                            // and reloads the list; only a network failure keeps the dialog open
                            // for another try.
                            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                                enviandoResena = false; showRateDialog = false
                                // Refresh reseñas
                                cargarResenas()
                            }
                            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) { enviandoResena = false }
                        })
                    },
                    enabled  = miEstrellas >= 1 && !enviandoResena,
                    colors   = ButtonDefaults.buttonColors(containerColor = FalalaBlueLight, contentColor = FalalaBlue),
                    shape    = RoundedCornerShape(10.dp)
                ) { Text(if (enviandoResena) "Enviando..." else "Enviar") }
            },
            dismissButton = {
                TextButton(onClick = { if (!enviandoResena) showRateDialog = false }) { Text("Cancelar") }
            },
            text = {
                Column {
                    // The place name shows which place is being rated.
                    Text(nombre, fontSize = 13.sp, color = TextSecondary)
                    Spacer(Modifier.height(14.dp))
                    Row(
                        modifier            = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center
                    ) {
                        // Tapping star i sets the score to i + 1, so the third star gives 3; stars
                        // up to the score are drawn gold.
                        repeat(5) { i ->
                            Box(
                                modifier = Modifier.size(44.dp).bounceClick(0.80f) {
                                    SoundManager.select()
                                    miEstrellas = i + 1
                                },
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    text       = "★",
                                    fontSize   = 32.sp,
                                    color      = if (i < miEstrellas) Color(0xFFFFB300) else Color(0xFFE5E7EB)
                                )
                            }
                        }
                    }
                    Spacer(Modifier.height(14.dp))
                    // Edits that would go past 500 characters are rejected whole, so a longer
                    // paste leaves the field unchanged instead of being cut short.
                    OutlinedTextField(
                        value         = miComentario,
                        onValueChange = { if (it.length <= 500) miComentario = it },
                        modifier      = Modifier.fillMaxWidth(),
                        label         = { Text("Comentario (opcional)") },
                        maxLines      = 4,
                        minLines      = 2,
                        shape         = RoundedCornerShape(12.dp),
                        colors        = OutlinedTextFieldDefaults.colors(
                            focusedBorderColor   = PurpleMain,
                            unfocusedBorderColor = Color(0xFFE5E7EB),
                            focusedLabelColor    = PurpleMain,
                            cursorColor          = PurpleMain
                        )
                    )
                }
            }
        )
    }

    // Insets are zeroed so the hero can reach the top edge; only the bottom padding reserved for
    // the bar is applied to the content box.
    Scaffold(
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        bottomBar = {
            val contactarWa = {
                AppAnalytics.contacto()
                val sid = UserProfile(context).getOrCreateSessionId()
                ApiClient.get().postClic(mapOf("slug" to slug, "src" to "wa", "sessionId" to sid))
                    .enqueue(LugarDetailCallback())
                val num = (whatsapp ?: "").replace(Regex("[^0-9+]"), "")
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$num")))
            }
            val llamar = {
                AppAnalytics.contacto()
                val sid = UserProfile(context).getOrCreateSessionId()
                ApiClient.get().postClic(mapOf("slug" to slug, "src" to "tel", "sessionId" to sid))
                    .enqueue(LugarDetailCallback())
                context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$telefono")))
            }
            Surface(
                color           = Color.White,
                shadowElevation = 12.dp
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The weight pushes the buttons to the right end of the bar.
                    Text("$clicks contactos", fontSize = 12.sp, color = TextSecondary, modifier = Modifier.weight(1f))
                    if (whatsapp != null) {
                        // The button posts a click tagged wa before opening the chat link; the
                        // number keeps only digits and the plus sign, so "+1 (555) 010" becomes
                        // "+1555010".
                        Button(onClick = contactarWa) { Text("WhatsApp") }
                    }
                    if (telefono != null) {
                        // Posts a click tagged tel, then opens the dialer with the number filled
                        // in; ACTION_DIAL does not place the call.
                        TextButton(onClick = llamar) { Text("Llamar") }
                    }
                    if (ownerId != null) {
                        // Chat appears only when an owner is known, and it hands the id and name
                        // to the caller's navigation.
                        TextButton(onClick = { onChatClick(lugarId, nombre) }) { Text("Chat") }
                    }
                }
            }
        },
        containerColor = Color(0xFFF2F3F7)
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(bottom = padding.calculateBottomPadding())) {
            // Hero imagen — cargada con AsyncImage de Coil
            val heroSrc = portada ?: allImages.firstOrNull()
            // With neither a cover nor a gallery, a placeholder with the paw pattern takes the
            // hero's place.
            if (heroSrc.isNullOrBlank()) {
                Box(
                    Modifier.fillMaxWidth().height(240.dp).pawBackground(),
                    contentAlignment = Alignment.Center
                ) { PhosphorIcon("\uE316", tint = FalalaBlue.copy(alpha=0.4f), size=60.sp) }
            } else {
                // Crop fills the fixed 240 dp height by cutting the edges rather than
                // letterboxing.
                AsyncImage(
                    model              = heroSrc,
                    contentDescription = nombre,
                    modifier           = Modifier.fillMaxWidth().height(240.dp),
                    contentScale       = ContentScale.Crop
                )
            }
            // Overlay gradiente sobre hero
            Box(
                Modifier.fillMaxWidth().height(240.dp).background(
                    Brush.verticalGradient(
                        listOf(Color.Transparent, Color.Black.copy(alpha = 0.28f)),
                        startY = 80f
                    )
                )
            )

            // The list sits on top of the hero and its gradient in the same Box, so the hero shows
            // through wherever the list draws nothing.
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                item {
                    // The hero item receives state holders rather than values, so it can write
                    // lightboxIndex, lugar, esFavorito and favLoading.
                    with(LugarDetailHeroItem(
                        allImages = allImages, lugarId = lugarId, context = context, allVideos = allVideos,
                        lightboxIndex = lightboxIndexState, onBack = onBack, nombre = nombre, desc = desc,
                        slug = slug, userProfile = userProfile, lugar = lugarState,
                        esFavorito = esFavoritoState, favLoading = favLoadingState
                    )) { Content() }
                }
                item {
                    // The tab holder is passed down so a selector there can change which branch
                    // this list shows below.
                    LugarDetailItemContent(
                        nombre    = nombre, ciudad   = ciudad,  verificado = verificado,
                        desc      = desc,   zona     = zona,
                        rating    = rating, views    = views,  clicks     = clicks,
                        selectedTab = selectedTabState
                    )
                }
                // Only 0 and 1 emit items; any other tab value leaves just the header items and
                // the footer.
                when (selectedTab) {
                    0 -> {
                        if (unifiedMedia.isNotEmpty()) {
                            // Items are paired with their global index before chunking, so each
                            // tile knows its place in the pager; 7 items give rows of 3, 3 and 1.
                            val mediaRows = unifiedMedia.mapIndexed { index, item -> index to item }.chunked(3)
                            items(mediaRows) { row ->
                                MediaRow(row, lugarId, allVideos, context) { lightboxIndex = it }
                            }
                        } else {
                            item { Text("Sin multimedia") }
                        }
                    }
                    1 -> {
                        item {
                            // The Info tab gets plain values plus the dialog opener, and it reads
                            // the user's stars to show their current rating.
                            LugarInfoTab(
                                desc = desc, descLarga = descLarga, categorias = categorias,
                                etiquetas = etiquetas, actividades = actividades, servicios = servicios,
                                horarios = horarios, direccion = direccion, referencias = referencias,
                                precioDetalle = precioDetalle, whatsapp = whatsapp, telefono = telefono,
                                instagram = instagram, facebook = facebook, web = web, email = email,
                                // The reloaded reviews carry the average once they are there.
                                rating = resenas?.takeIf { it.total > 0 }?.rating ?: rating, edadMin = edadMin, edadMax = edadMax,
                                ciudad = ciudad, latStr = latStr, lngStr = lngStr,
                                nombre = nombre, context = context, zona = zona, userProfile = userProfile,
                                onCalificar = { showRateDialog = true }, miEstrellas = miEstrellas,
                                resenas = resenas, moneda = moneda, slug = slug
                            )
                        }
                    }
                }
                // Footer final
                item {
                    // An empty padded text adds space after the last item.
                    Text("", modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp, vertical = 18.dp))
                }
            }

            // ── Lightbox fullscreen — Pager nativo con fling ─────────────────
            if (lightboxIndex >= 0 && unifiedMedia.isNotEmpty()) {
                // Pages below videoCount are videos; the remaining pages map to images by
                // subtracting it.
                val videoCount = allVideos.size
                // Abrir siempre en el índice correcto del pager unificado
                val startPage = lightboxIndex.coerceIn(0, unifiedMedia.lastIndex)
                // pageCount reads the list size lazily, so the pager follows the list if it
                // changes.
                val pagerState = rememberPagerState(initialPage = startPage, pageCount = { unifiedMedia.size })
                val currentPage = pagerState.currentPage
                // Remembered inside the lightbox, so closing and reopening it starts with the
                // comments sheet hidden.
                var showImgComments by remember { mutableStateOf(false) }

                // Inmersivo full screen
                val view = androidx.compose.ui.platform.LocalView.current
                // The activity is taken from the view's context, or from one level down when that
                // context is a wrapper; if neither is an activity, the system bars are left alone.
                val activity = (view.context as? android.app.Activity)
                    ?: (view.context as? android.content.ContextWrapper)?.baseContext as? android.app.Activity
                // Keyed on Unit, so the status bar is hidden once when the lightbox appears and
                // shown again only when the lightbox leaves composition.
                DisposableEffect(Unit) {
                    activity?.let {
                        val ctrl = WindowInsetsControllerCompat(it.window, it.window.decorView)
                        ctrl.hide(WindowInsetsCompat.Type.statusBars())
                        // A swipe shows the bars briefly, and they hide again afterwards.
                        ctrl.systemBarsBehavior =
                            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                    }
                    // Restoring on dispose gives the rest of the screen its status bar back once
                    // the lightbox closes.
                    onDispose {
                        activity?.let {
                            WindowInsetsControllerCompat(it.window, it.window.decorView)
                                .show(WindowInsetsCompat.Type.statusBars())
                        }
                    }
                }

                Box(Modifier.fillMaxSize().background(Color.Black)) {
                    // Each page is drawn by the content lambda returned for the media list and the
                    // current page, called with the pager scope and the page index.
                    HorizontalPager(
                        state    = pagerState,
                        modifier = Modifier.fillMaxSize()
                    ) { page ->
                        PagerMediaContent(unifiedMedia, currentPage)(this, page)
                    }

                    // Botón cerrar
                    Box(
                        Modifier
                            .align(Alignment.TopEnd)
                            .padding(top = 48.dp, end = 12.dp)
                            .size(42.dp)
                            .clip(CircleShape)
                            .background(Color.Black.copy(0.6f))
                            .clickable { lightboxIndex = -1 },
                        contentAlignment = Alignment.Center
                    ) { PhosphorIcon("\uE4F6", tint = Color.White, size = 18.sp) }

                    // Contador
                    if (unifiedMedia.size > 1) {
                        // The counter is 1-based, so the first of five pages reads "1 / 5".
                        Text(
                            "${currentPage + 1} / ${unifiedMedia.size}",
                            Modifier.align(Alignment.TopCenter).padding(top = 52.dp),
                            color      = Color.White.copy(0.7f),
                            fontSize   = 13.sp
                        )
                    }

                    // Métricas de interacción según tipo de item
                    val isVideoPage = currentPage < videoCount
                    Column(
                        Modifier.align(Alignment.CenterEnd).padding(end = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Video pages read stats at currentPage directly, which equals the video
                        // index because videos come first; missing stats show 0.
                        if (isVideoPage) {
                            val vs = videoStats[currentPage]
                            // Vistas
                            LbMetricCol("\uE3D0", vs?.vistas ?: 0)
                            // Reacciones (likes totales)
                            LbMetricCol("\uE2A8", vs?.total ?: 0)
                            // Comentarios
                            LbMetricCol("\uE168", vs?.comentarios ?: 0)
                        } else {
                            // Image 0 sits at page videoCount, so with 2 videos, page 3 reads the
                            // stats of image 1.
                            val imgIdx = currentPage - videoCount
                            val stats = imageStats[imgIdx]
                            val token = userProfile.getUserToken()?.takeIf { userProfile.isLoggedIn() }?.let { "Bearer $it" }
                            // Vistas
                            LbMetricCol("\uE3D0", stats?.vistas ?: 0)
                            // Reacciones: solo con sesión iniciada
                            val onLike: (() -> Unit)? = if (token != null) ({
                                // The stats shown at tap time go to the callback together with the
                                // index it updates.
                                SoundManager.like()
                                // total and liked come from the server's reply.
                                ApiClient.get().toggleLikeImagen(token, lugarId, imgIdx)
                                    .enqueue(ImageLikeCallback(imageStats, imgIdx, stats))
                            }) else null
                            // With no session the handler is null and LbMetricCol attaches no
                            // click, so the count is display-only.
                            LbMetricCol("\uE2A8", stats?.total ?: 0, onLike)
                            // Comentarios
                            LbMetricCol("\uE168", stats?.comentarios ?: 0) {
                                // The sheet opens for any user; the sheet itself decides whether
                                // posting is allowed.
                                SoundManager.tap()
                                showImgComments = true
                            }
                        }
                    }

                    // Panel comentarios imagen
                    if (showImgComments && currentPage >= videoCount) {
                        // The sheet shows only on image pages; swiping to a video hides it while
                        // the flag stays set, so it shows again on the next image page.
                        val imgIdx = currentPage - videoCount
                        ImagenComentariosSheet(
                            lugarId,
                            imgIdx,
                            userProfile,
                            {
                                // A new ImageStats object is stored rather than changing the old
                                // one, because the state map only notices replaced entries; the
                                // other counts are kept and comments go up by one, so 4 becomes 5.
                                val prev = imageStats[imgIdx]
                                imageStats[imgIdx] = ImageStats().apply {
                                    vistas      = prev?.vistas ?: 0
                                    total       = prev?.total ?: 0
                                    liked       = prev?.liked ?: false
                                    comentarios = (prev?.comentarios ?: 0) + 1
                                }
                            },
                            { showImgComments = false }
                        )
                    }
                }
            }
        }
    }
}


/**
 * When both coordinates are Doubles, a geo URI is opened with the name as its label; otherwise the
 * address, or failing that the name, is searched from a 0,0 origin.
 */
private fun mapsIntentExterno(ctx: Context, lugar: Map<String, Any?>) {
    val lat = lugar["latitud"]  as? Double
    val lon = lugar["longitud"] as? Double
    val uri = if (lat != null && lon != null) {
        Uri.parse("geo:$lat,$lon?q=$lat,$lon(${lugar["nombre"] ?: ""})")
    } else {
        Uri.parse("geo:0,0?q=${Uri.encode(lugar["direccion"] as? String ?: lugar["nombre"]?.toString() ?: "")}")
    }
    // If no app handles the geo URI, startActivity throws and a web maps search for the name is
    // opened instead.
    try {
        ctx.startActivity(Intent(Intent.ACTION_VIEW, uri))
    } catch (e: Exception) {
        ctx.startActivity(Intent(Intent.ACTION_VIEW,
            Uri.parse("https://www.google.com/maps/search/?api=1&query=${Uri.encode(lugar["nombre"]?.toString() ?: "")}")))
    }
}

// Builds the full image URL for a place image file name
private fun imgUrl(fileName: String?): String? {
    // A blank value gives null; anything starting with http, including https, is returned
    // unchanged, and a bare file name is placed under the fixed image path.
    if (fileName.isNullOrBlank()) return null
    return if (fileName.startsWith("http")) fileName
    else "https://api.example/api/imagenes/places/$fileName"
}

// Loads up to 20 reviews of the place into the given state
private fun cargarResenas(initial: Map<String, Any?>, resenas: MutableState<Resena.Lista?>) {
    // The id is read from the initial map, so nothing is fetched when it is not a number.
    val lid = (initial["id"] as? Double)?.toInt() ?: return
    ApiClient.get().getResenas(lid, 20).enqueue(object : Callback<Resena.Lista> {
        override fun onResponse(c: Call<Resena.Lista>, r: Response<Resena.Lista>) {
            // Only a body replaces the list; an error reply or a failure keeps the previous
            // reviews on screen.
            r.body()?.let { resenas.value = it }
        }

        override fun onFailure(c: Call<Resena.Lista>, t: Throwable) {}
    })
}

// Toggles the favourite on the server; when the reply has no flag the local value is flipped
internal fun toggleFav(
    userProfile: UserProfile,
    lugar: MutableState<Map<String, Any>>,
    favLoading: MutableState<Boolean>,
    esFavorito: MutableState<Boolean>
) {
    // Nothing happens without a numeric id or a session, and favLoading is not touched in those
    // cases.
    val lugarId = (lugar.value["id"] as? Double)?.toInt() ?: return
    if (!userProfile.isLoggedIn) return
    // favLoading is set before the call and cleared in both callbacks, so it is true only while a
    // request is in flight.
    favLoading.value = true
    val bearer = "Bearer ${userProfile.userToken}"
    ApiClient.get().toggleFavorito(bearer, lugarId).enqueue(object : Callback<Map<String, Any>> {
        override fun onResponse(c: Call<Map<String, Any>>, r: Response<Map<String, Any>>) {
            favLoading.value = false
            esFavorito.value = (r.body()?.get("favorito") as? Boolean) ?: !esFavorito.value
            // Only a successful reply invalidates the shared favourites cache, so other screens
            // fetch the list again.
            if (r.isSuccessful) AppCache.invalidateFavoritos()
        }

        override fun onFailure(c: Call<Map<String, Any>>, t: Throwable) {
            favLoading.value = false
        }
    })
}

/**
 * Shows a round icon badge with its count below it; the badge becomes tappable only when a handler
 * is given.
 */
@Composable
private fun LbMetricCol(icon: String, value: Int, onClick: (() -> Unit)? = null) {
    // The click is added before size and clip, so the whole circle reacts to taps.
    var m: Modifier = Modifier
    if (onClick != null) m = m.bounceClick(0.82f, onClick)
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
        Box(
            modifier = m.size(48.dp).clip(CircleShape).background(Color.Black.copy(alpha = 0.35f)),
            contentAlignment = Alignment.Center
        ) { PhosphorIcon(icon = icon, tint = Color.White, fontSize = 22.sp) }
        // The shadow keeps the white count readable over light frames.
        Text(value.toString(), color = Color.White, fontSize = 11.sp, modifier = Modifier.padding(top = 4.dp),
            style = TextStyle(shadow = Shadow(color = Color.Black.copy(alpha = 0.8f), blurRadius = 6f)))
    }
}

/**
 * A round gold button with a label below, both using the same tint.
 */
@Composable
private fun ActionFab(icon: String, label: String, tint: Color, onClick: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // RoundedCornerShape(50) means 50 percent, so the 60 dp box is a full circle filled with
        // the gold gradient.
        Box(
            modifier = Modifier.size(60.dp)
                .shadow(8.dp, shape = RoundedCornerShape(50))
                .clip(RoundedCornerShape(50))
                .background(Brush.linearGradient(listOf(GoldStart, GoldEnd)))
                .bounceClick(0.88f) { onClick() },
            contentAlignment = Alignment.Center
        ) { PhosphorIcon(icon = icon, tint = tint, fontSize = 26.sp) }
        Text(label, style = MaterialTheme.typography.labelSmall, color = tint)
    }
}


// Comments sheet for a photo: loads the comments, lists them and lets a logged-in user post one.
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
private fun ImagenComentariosSheet(
    lugarId: Int,
    imageIndex: Int,
    userProfile: UserProfile?,
    onNuevo: () -> Unit,
    onDismiss: () -> Unit
) {
    // Null when logged out, which swaps the input row for a sign-in hint.
    val token = userProfile?.takeIf { it.isLoggedIn }?.userToken?.let { "Bearer $it" }
    val comentarios = remember { mutableStateOf<List<VideoComentario>>(emptyList()) }
    val texto = remember { mutableStateOf("") }
    val enviando = remember { mutableStateOf(false) }

    // Reloads whenever the image index changes; an unsuccessful reply or a failure leaves the
    // current list.
    LaunchedEffect(imageIndex) {
        ApiClient.get()
            .getComentariosImagen(lugarId, imageIndex)
            .enqueue(object : Callback<List<VideoComentario>> {
                override fun onResponse(
                    call: Call<List<VideoComentario>>,
                    response: Response<List<VideoComentario>>
                ) {
                    if (response.isSuccessful) comentarios.value = response.body() ?: emptyList()
                }

                override fun onFailure(call: Call<List<VideoComentario>>, t: Throwable) {}
            })
    }

    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.fillMaxWidth().navigationBarsPadding()) {
            Text(
                text = "Comentarios de la foto",
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                fontSize = 16.sp, fontWeight = FontWeight.Bold
            )
            HorizontalDivider()

            // An empty list, whether still loading or truly empty, shows the invitation text.
            if (comentarios.value.isEmpty()) {
                Box(
                    modifier = Modifier.fillMaxWidth().height(100.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text("Sin comentarios aún. ¡Sé el primero!",
                        color = textSecondary, fontSize = 13.sp)
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().heightIn(max = 300.dp),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Items are keyed by id, falling back to the object's hash code when the id is
                    // null.
                    items(comentarios.value, key = { it.id ?: it.hashCode() }) { c ->
                        ComentarioItemContent(c)
                    }
                }
            }
            HorizontalDivider()

            if (token != null) {
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 8.dp).imePadding(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Edits past 500 characters are refused whole, as in the rating dialog.
                    OutlinedTextField(
                        value = texto.value,
                        onValueChange = { if (it.length <= 500) texto.value = it },
                        modifier = Modifier.weight(1f),
                        placeholder = { Text("Escribe un comentario…", fontSize = 13.sp) },
                        maxLines = 3,
                        shape = RoundedCornerShape(12.dp)
                    )
                    Spacer(Modifier.width(8.dp))
                    // The button is disabled for blank text and while a post is pending, so the
                    // same comment is not sent twice.
                    IconButton(
                        onClick = {
                            enviando.value = true
                            SoundManager.send() // sonido al enviar comentario de imagen
                            ApiClient.get().comentarImagen(token, lugarId, imageIndex,
                                mapOf("texto" to texto.value))
                                .enqueue(object : Callback<VideoComentario> {
                                    override fun onResponse(
                                        call: Call<VideoComentario>,
                                        response: Response<VideoComentario>
                                    ) {
                                        // Sending ends on any reply; only a successful reply with
                                        // a body appends the comment, clears the draft and tells
                                        // the caller to raise the count.
                                        enviando.value = false
                                        val nuevo = response.body()
                                        if (response.isSuccessful && nuevo != null) {
                                            comentarios.value = comentarios.value + nuevo
                                            texto.value = ""
                                            onNuevo()
                                        }
                                    }

                                    override fun onFailure(call: Call<VideoComentario>, t: Throwable) {
                                        enviando.value = false
                                    }
                                })
                        },
                        enabled = texto.value.isNotBlank() && !enviando.value
                    ) { Icon(Icons.AutoMirrored.Filled.Send, "Enviar", tint = Coral) }
                }
            } else {
                Text("Inicia sesión para comentar",
                    modifier = Modifier.fillMaxWidth().padding(12.dp),
                    color = textHint, fontSize = 12.sp, textAlign = TextAlign.Center)
            }
        }
    }
}

// ── Item reutilizable de comentario ──────────────────────────────────────────

@Composable
private fun ComentarioItemContent(c: VideoComentario) = Row(verticalAlignment = Alignment.Top) {
    // The avatar shows the first letter of the user name.
    ProfileInitialAvatar(name = c.userName, size = 32)
    Spacer(Modifier.width(10.dp))
    Column {
        Text("@${c.userName}", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = Coral)
        Text(c.texto ?: "", fontSize = 13.sp)
    }
}


/**
 * Runs the same load-and-post flow as the sheet, laid out as a full-size panel and using blocking
 * calls on the IO dispatcher instead of callbacks.
 */
@Composable
private fun ImagenComentariosPanel(
    lugarId: Int,
    imageIndex: Int,
    userProfile: UserProfile,
    onNuevo: () -> Unit,
    onDismiss: () -> Unit
) {
    val scope      = rememberCoroutineScope()
    val comentarios = remember { mutableStateOf<List<VideoComentario>>(emptyList()) }
    var texto      by remember { mutableStateOf("") }
    var enviando   by remember { mutableStateOf(false) }

    LaunchedEffect(lugarId, imageIndex) {
        withContext(Dispatchers.IO) {
            // A null body makes !! throw inside runCatching, so an empty or failed reply leaves
            // the list empty.
            runCatching { ApiClient.get().getComentariosImagen(lugarId, imageIndex).execute().body()!! }
                .onSuccess { comentarios.value = it }
                .onFailure { /* sin comentarios */ }
        }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Comentarios", fontSize = 15.sp, fontWeight = FontWeight.Bold, color = TextPrimary)
            TextButton(onClick = onDismiss) { Text("Cerrar", color = TextHint, fontSize = 12.sp) }
        }
        HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp), color = Color.White.copy(alpha = 0.07f))

        if (comentarios.value.isEmpty()) {
            Box(modifier = Modifier.fillMaxWidth().padding(vertical = 28.dp), contentAlignment = Alignment.Center) {
                Text("Sin comentarios aún", color = TextHint, fontSize = 12.sp)
            }
        } else {
            // A scrolling Column lays out every comment at once instead of lazily.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 4.dp)
            ) {
                for (c in comentarios.value) {
                    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.Top) {
                        ProfileInitialAvatar(name = c.userName, size = 28)
                        Spacer(modifier = Modifier.width(8.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text(c.userName ?: "", fontWeight = FontWeight.SemiBold, fontSize = 11.sp, color = PurpleMain)
                            Spacer(modifier = Modifier.height(1.dp))
                            Text(c.texto ?: "", fontSize = 12.sp, color = TextPrimary, lineHeight = 18.sp)
                            // Only the first ten characters of the creation time are shown.
                            Text((c.createdAt ?: "").take(10), fontSize = 9.sp, color = TextHint)
                        }
                    }
                }
            }
        }

        HorizontalDivider(color = Color.White.copy(alpha = 0.07f))
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp)
                .imePadding()
                .navigationBarsPadding()
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The input row shows the current user's initial.
                ProfileInitialAvatar(name = userProfile.userNombre, size = 30)
                Spacer(modifier = Modifier.width(8.dp))
                OutlinedTextField(
                    value = texto, onValueChange = { texto = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("Escribe un comentario…", color = TextHint, fontSize = 12.sp) },
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor   = PurpleMain,
                        unfocusedBorderColor = Color.White.copy(alpha = 0.2f),
                        focusedTextColor     = TextPrimary,
                        unfocusedTextColor   = TextPrimary,
                        cursorColor          = PurpleMain
                    ),
                    shape = RoundedCornerShape(12.dp)
                )
                Spacer(modifier = Modifier.width(8.dp))
                // The guard repeats the enabled check, so a click that arrives after the state
                // changed still cannot post blank text or post without a session.
                Button(
                    onClick = {
                        if (texto.isBlank() || !userProfile.isLoggedIn) return@Button
                        enviando = true
                        scope.launch(Dispatchers.IO) {
                            // The text is trimmed before sending; a null body throws through !!
                            // and counts as a failure, which leaves the draft in place.
                            runCatching {
                                ApiClient.get().comentarImagen("Bearer ${userProfile.userToken}", lugarId, imageIndex,
                                    mapOf("texto" to texto.trim())).execute().body()!!
                            }.onSuccess { c -> comentarios.value = comentarios.value + c; texto = ""; onNuevo()
                            }
                            // Runs after either outcome, which re-enables the button.
                            enviando = false
                        }
                    },
                    enabled = texto.isNotBlank() && !enviando && userProfile.isLoggedIn,
                    shape = RoundedCornerShape(10.dp), contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = PurpleMain, disabledContainerColor = Color.Gray.copy(alpha = 0.3f), contentColor = Color.Black)
                ) {
                    // A small spinner replaces the send icon while the post is pending.
                    if (enviando) CircularProgressIndicator(modifier = Modifier.size(13.dp), strokeWidth = 2.dp, color = Color.Black)
                    else Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Enviar", modifier = Modifier.size(15.dp))
                }
            }
        }
    }
}

@androidx.annotation.OptIn(UnstableApi::class)
@Composable
internal fun LugarLightboxVideoPlayer(playUrl: String, isVisible: Boolean) {
    val context = LocalContext.current
    // Built on first composition and prepared right away with playWhenReady off, so it buffers but
    // waits until the page is visible.
    val player = remember {
        val upstream = DefaultDataSource.Factory(context)
        // Uses the same cache path as the detail player: cache first, network upstream, and the
        // cache bypassed after errors.
        val dataSourceFactory = CacheDataSource.Factory()
            .setCache(VideoCache.get(context))
            .setUpstreamDataSourceFactory(upstream)
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
        val mediaSourceFactory = DefaultMediaSourceFactory(dataSourceFactory)
        ExoPlayer.Builder(context)
            .setMediaSourceFactory(mediaSourceFactory)
            .build()
            .apply {
                // Scales to fit, keeping the whole frame visible, unlike the cropping detail
                // player.
                setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT)
                repeatMode = Player.REPEAT_MODE_ONE
                playWhenReady = false
                setMediaItem(MediaItem.fromUri(playUrl))
                prepare()
            }
    }

    // Releases the player when this composable leaves composition or when playUrl changes.
    DisposableEffect(playUrl) {
        onDispose {
            player.release()
        }
    }

    // Only a visible page plays; when it stops being visible, the player pauses.
    LaunchedEffect(isVisible) {
        if (isVisible) player.play() else player.pause()
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // Pauses when the host is paused, and on resume plays again only if the page is visible.
    DisposableEffect(lifecycleOwner) {
        val obs = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_PAUSE -> player.pause()
                Lifecycle.Event.ON_RESUME -> if (isVisible) player.play()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(obs)
        onDispose { lifecycleOwner.lifecycle.removeObserver(obs) }
    }

    // The TextureView is created once and bound to the player in the factory; later recompositions
    // reuse it.
    AndroidView(
        factory = { ctx ->
            TextureView(ctx).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                player.setVideoTextureView(this)
            }
        },
        modifier = Modifier.fillMaxSize()
    )
}

// ─── Número abreviado ─────────────────────────────────────────────────────────

private fun dNum(n: Int): String = when {
    // Formats with one decimal in the default locale: 1_500_000 gives "1.5M", 1500 gives "1.5K"
    // and 999 stays "999".
    n >= 1_000_000 -> "%.1fM".format(n / 1_000_000.0)
    n >= 1_000     -> "%.1fK".format(n / 1_000.0)
    else           -> n.toString()
}

// ── Fila de la galería: hasta tres miniaturas con su índice global ───────────
@Composable
private fun LazyItemScope.MediaRow(
    row: List<Pair<Int, LugarMediaItem>>,
    lugarId: Int,
    allVideos: List<VideoEntry>,
    context: Context,
    onOpen: (Int) -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // idx is the tile's global index in the unified media list.
        row.forEach { (idx, item) ->
            Box(
                modifier = Modifier.weight(1f).aspectRatio(1f).clip(RoundedCornerShape(10.dp))
                    .background(Color(0xFFE5E7EB))
                    .clickable {
                        SoundManager.tap()
                        // Images come after the videos, so the image index is the global one minus
                        // the video count.
                        if (item.type == "image" && lugarId > 0) {
                            // Image taps record a view for the image's own index before opening;
                            // video taps only open the lightbox.
                            val sessionId = UserProfile(context).getOrCreateSessionId()
                            ApiClient.get().registrarImageView(lugarId, idx - allVideos.size, mapOf("sessionId" to sessionId))
                                .enqueue(LugarDetailCallback())
                        }
                        // Opens the lightbox at the same global index, which the pager uses as its
                        // start page.
                        onOpen(idx)
                    },
                contentAlignment = Alignment.Center
            ) {
                AsyncImage(
                    model = item.thumbnail,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
                // Video tiles get an icon over the thumbnail to set them apart from photos.
                if (item.type == "video") PhosphorIcon("\uE3D0", tint = Color.White, size = 26.sp)
            }
        }
        // A short last row keeps its tiles the same size as the full rows.
        repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
    }
}

// ── Pestaña Info: descripción, actividades, horarios, precios, ubicación, contacto y reseñas ──
@Composable
private fun LazyItemScope.LugarInfoTab(
    desc: String,
    descLarga: String,
    categorias: List<String>,
    etiquetas: List<String>,
    actividades: List<String>,
    servicios: List<String>,
    horarios: List<Triple<String, String, String>>,
    direccion: String,
    referencias: String?,
    precioDetalle: List<Triple<String, Long, String>>,
    whatsapp: String?,
    telefono: String?,
    instagram: String?,
    facebook: String?,
    web: String?,
    email: String?,
    rating: Double?,
    edadMin: Int?,
    edadMax: Int?,
    ciudad: String,
    latStr: String?,
    lngStr: String?,
    nombre: String,
    context: Context,
    zona: String?,
    userProfile: UserProfile,
    onCalificar: () -> Unit,
    miEstrellas: Int,
    resenas: Resena.Lista?,
    moneda: String,
    slug: String
) {
    // A shared card modifier; some cards add inner padding on top of it, and the section cards
    // below use it bare.
    val card = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)
        .clip(RoundedCornerShape(18.dp)).background(Color.White)
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        // Sobre el lugar
        Column(card.padding(18.dp)) {
            InfoCardHeader("\uE2CE", "Sobre este lugar")
            Spacer(Modifier.height(10.dp))
            // The long description wins; when it is blank, the short one shows.
            Text(descLarga.ifBlank { desc }, color = TextPrimary, fontSize = 14.sp, lineHeight = 20.sp)
            if (edadMin != null || edadMax != null) {
                Spacer(Modifier.height(8.dp))
                // A missing bound shows as 0 or +, so a minimum of 3 with no maximum reads "3 – +
                // años".
                Text("Edad recomendada: ${edadMin ?: 0} – ${edadMax?.toString() ?: "+"} años", color = TextSecondary, fontSize = 13.sp)
            }
            // Categories, tags and services are joined into one line with dots between them.
            val temas = categorias + etiquetas + servicios
            if (temas.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                Text(temas.joinToString(" · "), color = TextSecondary, fontSize = 12.sp)
            }
        }
        // Each section card is added only when it has data.
        if (actividades.isNotEmpty()) Column(card) { ActividadesContent(actividades)(this) }
        if (horarios.isNotEmpty()) Column(card) { HorariosColumnContent(horarios) }
        if (precioDetalle.isNotEmpty()) Column(card) { precioDetalleContent(precioDetalle, moneda) }
        // The route card needs an address or both coordinates.
        if (direccion.isNotBlank() || (latStr != null && lngStr != null)) Column(card) {
            ComoLlegarContent(direccion, referencias, latStr, lngStr, nombre, context, ciudad, zona)
        }

        // Contacto: cada toque se registra como clic del lugar
        val contactos = listOfNotNull(
            whatsapp?.let { Triple("\uE4EE", "wa", "https://wa.me/${it.replace(Regex("[^0-9+]"), "")}") },
            telefono?.let { Triple("\uE3B8", "tel", "tel:$it") },
            instagram?.let { Triple("\uE2D6", "ig", "https://instagram.com/${it.removePrefix("@")}") },
            facebook?.let { Triple("\uE24E", "fb", if (it.startsWith("http")) it else "https://facebook.com/$it") },
            web?.let { Triple("\uE280", "web", if (it.startsWith("http")) it else "https://$it") },
            email?.let { Triple("\uE232", "email", "mailto:$it") }
        )
        // Each entry is (icon, source tag, URL), and the tag is sent as the click source;
        // Instagram drops a leading @, while Facebook and web get a scheme when they lack one.
        if (contactos.isNotEmpty()) Column(card.padding(18.dp)) {
            InfoCardHeader("\uE3B8", "Contacto")
            Spacer(Modifier.height(14.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                contactos.forEach { (icon, src, url) ->
                    DetailCtaRound(icon) {
                        SoundManager.tap()
                        AppAnalytics.contacto()
                        val sid = UserProfile(context).getOrCreateSessionId()
                        ApiClient.get().postClic(mapOf("slug" to slug, "src" to src, "sessionId" to sid))
                            .enqueue(LugarDetailCallback())
                        // Phone opens the dialer; every other contact opens its URL with
                        // ACTION_VIEW.
                        val action = if (src == "tel") Intent.ACTION_DIAL else Intent.ACTION_VIEW
                        context.startActivity(Intent(action, Uri.parse(url)))
                    }
                }
            }
        }

        // Valoraciones
        Column(card.padding(18.dp)) {
            InfoCardHeader("\uE44E", "Valoraciones")
            Spacer(Modifier.height(10.dp))
            // The summary row shows only when there is a rating; the count comes from the loaded
            // reviews and is 0 until they arrive, so 4.5 with 12 reviews reads "4.5 · 12 reseñas".
            if (rating != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    RatingStars(rating, 18.sp)
                    Spacer(Modifier.width(8.dp))
                    Text("%.1f · ${resenas?.total ?: 0} reseñas".format(rating), color = TextSecondary, fontSize = 13.sp)
                }
                Spacer(Modifier.height(10.dp))
            }
            // The rate button is only for logged-in users, and their previous score shows above
            // it.
            if (userProfile.isLoggedIn) {
                if (miEstrellas > 0) Text("Tu calificación: $miEstrellas ★", color = TextSecondary, fontSize = 12.sp)
                Button(
                    onClick = { SoundManager.tap(); onCalificar() },
                    colors = ButtonDefaults.buttonColors(containerColor = FalalaBlueLight, contentColor = FalalaBlue),
                    shape = RoundedCornerShape(10.dp)
                ) { Text("Calificar") }
            } else {
                Text("Inicia sesión para calificar", color = TextHint, fontSize = 12.sp)
            }
            // Each loaded review, up to the 20 fetched, shows an avatar, the name or Anónimo, its
            // stars and any non-blank comment.
            resenas?.resenas?.forEach { r ->
                HorizontalDivider(Modifier.padding(vertical = 8.dp), color = Color(0xFFF3F4F6))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    ProfileInitialAvatar(name = r.parentNombre, size = 28)
                    Spacer(Modifier.width(8.dp))
                    Column {
                        Text(r.parentNombre ?: "Anónimo", color = TextPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        RatingStars(r.estrellas.toDouble(), 12.sp)
                    }
                }
                if (!r.comentario.isNullOrBlank()) Text(r.comentario, color = TextSecondary, fontSize = 13.sp)
            }
        }
    }
}

// ── Avatar con la inicial del nombre ─────────────────────────────────────────
@Composable
private fun ProfileInitialAvatar(name: String?, size: Int) {
    Box(
        modifier = Modifier.size(size.dp).clip(CircleShape).background(FalalaBlueLight),
        contentAlignment = Alignment.Center
    ) {
        // Leading spaces are trimmed before taking the first letter, so " ana" shows "A", while
        // null or blank shows "?"; the font is 45 percent of the size, so 32 gives 14.4 sp.
        Text(
            name?.trim()?.firstOrNull()?.uppercase() ?: "?",
            color = FalalaBlue, fontSize = (size * 0.45f).sp, fontWeight = FontWeight.Bold
        )
    }
}
