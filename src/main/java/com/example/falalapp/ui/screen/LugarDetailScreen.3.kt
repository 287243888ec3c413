package com.example.falalapp.ui.screen

import android.content.Intent
import android.net.Uri

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import coil.compose.AsyncImage

import com.example.falalapp.AppAnalytics
import com.example.falalapp.AppCache
import com.example.falalapp.UserProfile
import com.example.falalapp.model.ImageStats
import com.example.falalapp.model.Lugar
import com.example.falalapp.model.Resena
import com.example.falalapp.model.TarjetaSocial
import com.example.falalapp.model.VideoStats
import com.example.falalapp.network.ApiClient
import com.example.falalapp.ui.component.PhosphorIcon
import com.example.falalapp.ui.component.bounceClick
import com.example.falalapp.ui.theme.FalalaBlue
import com.example.falalapp.ui.theme.FalalaBlueLight
import com.example.falalapp.ui.theme.PurpleMain
import com.example.falalapp.ui.theme.TextSecondary
import com.example.falalapp.ui.theme.pawBackground
import com.example.falalapp.util.SoundManager

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

@Composable
fun LugarDetailScreen(
    lugarJson: String,
    userProfile: UserProfile,
    onBack: () -> Unit,
    onChatClick: (lugarId: Int, lugarNombre: String) -> Unit
) {
    val initial = remember(lugarJson) { jsonToMap(lugarJson) }
    var lugar by remember { mutableStateOf(initial) }
    // Datos sociales — primero del cache global
    var social by remember {
        // The id is used only when the parsed map holds it as a Double. Any other type means no
        // cached social data and skips every id-based request below.
        val lid = initial["id"] as? Double
        // Cache keys are the integer id as text, so 12.0 becomes "12".
        mutableStateOf(lid?.toInt()?.let { AppCache.getSocial(it.toString()) })
    }
    // Null until the first load succeeds.
    var resenas by remember { mutableStateOf<Resena.Lista?>(null) }

    // Mi reseña
    var miEstrellas  by remember { mutableIntStateOf(0) }
    // This is prefilled from the user's existing review when the server returns one.
    var miComentario by remember { mutableStateOf("") }
    var showRateDialog by remember { mutableStateOf(false) }
    var enviandoResena by remember { mutableStateOf(false) }

    // Estado de favorito
    var esFavorito by remember { mutableStateOf(false) }
    var favLoading by remember { mutableStateOf(false) }

    val context = LocalContext.current

    // The slug comes from initial, so a reload after posting a review asks for the same slug even
    // after lugar is replaced.
    fun cargarResenas() {
        (initial["slug"] as? String)?.let { slug ->
            ApiClient.get().getResenas(slug).enqueue(object : Callback<Resena.Lista> {
                override fun onResponse(call: Call<Resena.Lista>, response: Response<Resena.Lista>) {
                    // Retrofit on Android runs these callbacks on the main thread, so state can be
                    // assigned here directly. Failures and non-success replies keep the previous
                    // list.
                    if (response.isSuccessful) resenas = response.body()
                }
                override fun onFailure(call: Call<Resena.Lista>, t: Throwable) {}
            })
        }
    }

    LaunchedEffect(Unit) {
        if (userProfile.isLoggedIn()) {
            val id = initial["id"] as? Double ?: return@LaunchedEffect
            val bearerToken = "Bearer ${userProfile.getUserToken()}"
            ApiClient.get().getFavoritosIds(bearerToken).enqueue(object : Callback<Map<String, Any>> {
                override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                    if (response.isSuccessful) {
                        // Non-numeric entries in ids are dropped. A body without ids leaves the
                        // place marked as not a favorite. For example, ids [3, 7] with id 7.0
                        // gives true.
                        esFavorito = id.toInt() in ((response.body()?.get("ids") as? List<*>)?.mapNotNull { (it as? Number)?.toInt() } ?: emptyList())
                    }
                }
                override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {}
            })
        }
    }

    LaunchedEffect(Unit) {
        // ── Carga de lugar en paralelo ──
        cargarResenas()

        if (userProfile.isLoggedIn()) {
            (initial["id"] as? Double)?.toInt()?.let { lidR ->
                ApiClient.get().getMiResena("Bearer ${userProfile.getUserToken()}", lidR)
                    .enqueue(object : Callback<Map<String, Any>> {
                        override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                            // Only a body with a resena map fills the form. Error replies have no
                            // body, so the stars stay 0 and the comment stays empty.
                            val mi = response.body()?.get("resena") as? Map<*, *>
                            if (mi != null) {
                                // Stars are read only when they parse as a Double, and anything
                                // else resets them to 0.
                                miEstrellas  = (mi["estrellas"] as? Double)?.toInt() ?: 0
                                miComentario = (mi["comentario"] as? String) ?: ""
                            }
                        }
                        override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {}
                    })
            }
        }

        val idDouble = initial["id"] as? Double
        if (idDouble != null) {
            val lid = idDouble.toInt()
            ApiClient.get().getSocialStats(lid.toString()).enqueue(object : Callback<TarjetaSocial> {
                override fun onResponse(call: Call<TarjetaSocial>, response: Response<TarjetaSocial>) {
                    if (response.isSuccessful && response.body() != null) {
                        // The cache is written as well, so screens that read AppCache show the
                        // same counts as this one.
                        social = response.body()
                        // Actualizar también el cache global para consistencia
                        AppCache.updateSocial(lid.toString(), response.body()!!)
                    }
                }
                override fun onFailure(call: Call<TarjetaSocial>, t: Throwable) {}
            })
        }

        // Both the detail fetch and the card-view analytics post are inside this check, so a
        // missing or blank slug skips both, not only the detail request.
        val slug = initial["slug"]?.toString()
        if (!slug.isNullOrBlank()) {
        ApiClient.get().getLugar(slug).enqueue(object : Callback<Lugar.Detalle> {
            override fun onResponse(call: Call<Lugar.Detalle>, response: Response<Lugar.Detalle>) {
                if (response.isSuccessful) {
                    // This swaps the whole map, so every derived value below recomputes. The
                    // effects still read ids and slugs from initial.
                    response.body()?.lugar?.let { lugar = it }
                }
            }
            override fun onFailure(call: Call<Lugar.Detalle>, t: Throwable) {}
        })

        // POST en background
        AppAnalytics.cardVista()
        // getOrCreateSessionId reuses one session id, so views and clicks in a session share it.
        val sessionId = UserProfile(context).getOrCreateSessionId()
        ApiClient.get().postCardView(
            mapOf("slug" to slug, "src" to "app", "sessionId" to sessionId)
        ).enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {}
            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                android.util.Log.w("CardViewFlyer", "FAILED No se pudo registrar vista: ${t.message}")
            }
        })
        }
    }

    // ── Datos derivados ──────────────────────────────
    val nombre      = lugar["nombre"]?.toString() ?: ""
    val slug        = lugar["slug"]?.toString() ?: ""
    val tipo        = lugar["tipo"]?.toString() ?: ""
    val esProf      = tipo == "profesional" || tipo == "servicio"
    // Only profesional and servicio places can show as verified, and only when their status is
    // aprobado.
    val verificado  = if (esProf) lugar["estado_verificacion"]?.toString() == "aprobado" else false
    // descripcion is used only when descripcion_corta is absent or null, so an empty short
    // description stays empty.
    val desc        = lugar["descripcion_corta"]?.toString() ?: lugar["descripcion"]?.toString() ?: ""
    val descLarga   = lugar["descripcion_larga"]?.toString() ?: ""

    @Suppress("UNCHECKED_CAST")
    val imagenes: Map<*, *>? = lugar["imagenes"] as? Map<*, *>
    val portada: String?     = imagenes?.get("portada")?.toString()
    val galeria: List<String> = (imagenes?.get("galeria") as? List<*>)
        ?.mapNotNull { it?.toString() } ?: emptyList()

    @Suppress("UNCHECKED_CAST")
    val contacto  = lugar["contacto"] as? Map<*, *>
    // A non-blank single whatsapp wins. Otherwise the first entry of whatsapps is used as it is,
    // without a blank check.
    val whatsapp  = contacto?.get("whatsapp")?.toString()?.takeIf { it.isNotBlank() }
        ?: (contacto?.get("whatsapps") as? List<*>)?.firstOrNull()?.toString()
    val telefono  = contacto?.get("telefono")?.toString()?.takeIf { it.isNotBlank() }
        ?: (contacto?.get("telefonos") as? List<*>)?.firstOrNull()?.toString()
    val instagram = contacto?.get("instagram")?.toString()?.takeIf { it.isNotBlank() }
    val facebook  = contacto?.get("facebook")?.toString()?.takeIf { it.isNotBlank() }
    val email     = contacto?.get("email")?.toString()?.takeIf { it.isNotBlank() }
    // sitio_web wins whenever it is non-null. A blank sitio_web hides the web link without falling
    // back to web.
    val web       = (contacto?.get("sitio_web") ?: contacto?.get("web"))?.toString()
        ?.takeIf { it.isNotBlank() }

    @Suppress("UNCHECKED_CAST")
    val ubic      = lugar["ubicacion"] as? Map<*, *>
    val ciudad    = ubic?.get("ciudad")?.toString() ?: ""
    val zona      = ubic?.get("zona")?.toString()?.takeIf { it.isNotBlank() }
    val direccion = ubic?.get("direccion")?.toString() ?: ""
    val referencias = ubic?.get("referencias")?.toString()?.takeIf { it.isNotBlank() }
    val latStr    = ubic?.get("lat")?.toString()?.takeIf { it.isNotBlank() }
    val lngStr    = ubic?.get("lng")?.toString()?.takeIf { it.isNotBlank() }

    @Suppress("UNCHECKED_CAST")
    val precios       = lugar["precios"] as? Map<*, *>
    val precioDesde   = precios?.get("desde")?.toString()?.toDoubleOrNull()
    val moneda        = precios?.get("moneda")?.toString() ?: "COP"
    val precioDetalle = (precios?.get("detalle") as? List<*>)?.mapNotNull { item ->
        val m = item as? Map<*, *> ?: return@mapNotNull null
        Triple(
            m["nombre"]?.toString() ?: "",
            m["precio"]?.toString()?.toLongOrNull() ?: 0L,
            m["descripcion"]?.toString() ?: ""
        )
    } ?: emptyList()

    @Suppress("UNCHECKED_CAST")
    val edadMin = (lugar["edadMin"]
        ?: (lugar["edad_recomendada"] as? Map<*, *>)?.get("min"))
        ?.toString()?.toIntOrNull()
    val edadMax = (lugar["edadMax"]
        ?: (lugar["edad_recomendada"] as? Map<*, *>)?.get("max"))
        ?.toString()?.toIntOrNull()

    @Suppress("UNCHECKED_CAST")
    val categorias  = (lugar["categorias"] as? List<*>)?.mapNotNull { it?.toString() } ?: emptyList()

    @Suppress("UNCHECKED_CAST")
    val etiquetas   = (lugar["etiquetas"] as? List<*>)?.mapNotNull { it?.toString() } ?: emptyList()

    @Suppress("UNCHECKED_CAST")
    val servicios   = (lugar["servicios"] as? List<*>)?.mapNotNull { it?.toString() } ?: emptyList()

    @Suppress("UNCHECKED_CAST")
    val actividades = (lugar["actividades"] as? List<*>)?.mapNotNull { it?.toString() } ?: emptyList()

    @Suppress("UNCHECKED_CAST")
    val horarios    = (lugar["horarios"] as? List<*>)?.mapNotNull { item ->
        val m = item as? Map<*, *> ?: return@mapNotNull null
        Triple(m["dia"]?.toString() ?: "", m["apertura"]?.toString() ?: "", m["cierre"]?.toString() ?: "")
    } ?: emptyList()

    @Suppress("UNCHECKED_CAST")
    val valoraciones  = lugar["valoraciones"] as? Map<*, *>
    val rating        = valoraciones?.get("rating")?.toString()?.toDoubleOrNull()
    val totalRevs     = valoraciones?.get("total_reviews")?.toString()?.toIntOrNull()

    val allVideos = remember(lugar) { parseAllVideos(lugar) }
    val allImages     = listOfNotNull(portada) + galeria

    var selectedTab   by remember { mutableIntStateOf(0) }   // 0=Galería, 1=Info
    // -1 means the lightbox is closed. Any other value is a page in unifiedMedia.
    var lightboxIndex by remember { mutableIntStateOf(-1) }

    // videoStats indexado por índice global dentro de allVideos
    val videoStats = remember(lugar) { mutableStateMapOf<Int, VideoStats>() }

    val imageStats = remember(lugar) { mutableStateMapOf<Int, ImageStats>() }

    // ── Unified media: videos first, then images (same order as galería) ──
    val unifiedMedia = remember(allVideos, allImages) {
        buildList {
            // A video without its own thumbnail falls back to the cover image.
            allVideos.forEach { video -> add(LugarMediaItem("video", video.playUrl, video.thumbnail ?: portada)) }
            allImages.forEach { img -> add(LugarMediaItem("image", img, img)) }
        }
    }
    // Parsing through Double accepts both 120 and 120.0, whether the value is text or a number.
    val viewsCard = lugar["views_card"]?.toString()?.toDoubleOrNull()?.toInt() ?: 0
    val clicksWa  = lugar["clicks_wa"]?.toString()?.toDoubleOrNull()?.toInt() ?: 0
    val clicksApi = lugar["clicks_api"]?.toString()?.toDoubleOrNull()?.toInt() ?: 0
    // Views come from the social stats if present, otherwise from views_card when it is above 0,
    // otherwise from views, otherwise 0. A views_card of 0 with views of 40 shows 40.
    val views_    = social?.vistas
        ?: if (viewsCard > 0) viewsCard else lugar["views"]?.toString()?.toDoubleOrNull()?.toInt() ?: 0
    // Contacts come from the social stats if present, otherwise from the WhatsApp and API clicks
    // when their sum is above 0, otherwise from clicks. With clicks_wa 2 and clicks_api 3 this
    // shows 5.
    val clicks_   = social?.contactos
        ?: if (clicksWa + clicksApi > 0) clicksWa + clicksApi else lugar["clicks"]?.toString()?.toDoubleOrNull()?.toInt() ?: 0
    // A missing id gives 0, which stops the stats effect below from running.
    val lugarId   = lugar["id"]?.toString()?.toDoubleOrNull()?.toInt() ?: 0
    // The fresh detail is tried first, then the initial JSON. The literal text "null" counts as
    // absent. A non-null owner shows the Chat button.
    val ownerId   = (lugar["ownerId"] ?: initial["ownerId"])?.toString()?.takeIf { it.isNotBlank() && it != "null" }

    // This re-runs when the id or media counts change, so stats are fetched again once the full
    // detail arrives with more media. The token is null when the user is not logged in.
    LaunchedEffect(lugarId, allVideos.size, allImages.size) {
        // Without a positive id the batch stats requests are never sent.
        if (lugarId <= 0) return@LaunchedEffect
        val token = userProfile.getUserToken()?.takeIf { userProfile.isLoggedIn() }?.let { "Bearer $it" }

        if (allVideos.isNotEmpty()) {
            // One entry is sent per video index, from 0 to the count minus 1.
            val items = allVideos.indices.map { i -> mapOf("lugarId" to lugarId, "videoIndex" to i) }
            ApiClient.get().batchVideoStats(token, items).enqueue(
                object : Callback<List<Map<String, Any?>>> {
                    override fun onResponse(
                        call: Call<List<Map<String, Any?>>>,
                        response: Response<List<Map<String, Any?>>>
                    ) {
                        if (response.isSuccessful) {
                            response.body()?.forEach { item ->
                                val lid = (item["lugarId"] as? Number)?.toInt()
                                // Rows that name another lugar are skipped, but rows without a
                                // lugarId are still accepted.
                                if (lid != null && lid != lugarId) return@forEach
                                val vi = (item["videoIndex"] as? Number)?.toInt() ?: return@forEach
                                // Indices outside the current video list are dropped, so a reply
                                // that arrives after the list shrank cannot write a stale slot.
                                if (vi in allVideos.indices) {
                                    videoStats[vi] = VideoStats().apply {
                                        vistas      = (item["vistas"]      as? Number)?.toInt() ?: 0
                                        total       = (item["total"]       as? Number)?.toInt() ?: 0
                                        comentarios = (item["comentarios"] as? Number)?.toInt() ?: 0
                                    }
                                }
                            }
                        }
                    }
                    override fun onFailure(call: Call<List<Map<String, Any?>>>, t: Throwable) {}
                }
            )
        }

        if (allImages.isNotEmpty()) {
            val items = allImages.indices.map { i -> mapOf("lugarId" to lugarId, "imageIndex" to i) }
            ApiClient.get().batchImageStats(token, items).enqueue(
                object : Callback<List<Map<String, Any?>>> {
                    override fun onResponse(
                        call: Call<List<Map<String, Any?>>>,
                        response: Response<List<Map<String, Any?>>>
                    ) {
                        if (response.isSuccessful) {
                            response.body()?.forEach { item ->
                                val lid = (item["lugarId"] as? Number)?.toInt()
                                if (lid != null && lid != lugarId) return@forEach
                                val ii = (item["imageIndex"] as? Number)?.toInt() ?: return@forEach
                                if (ii in allImages.indices) {
                                    imageStats[ii] = ImageStats().apply {
                                        vistas      = (item["vistas"]      as? Number)?.toInt() ?: 0
                                        total       = (item["total"]       as? Number)?.toInt() ?: 0
                                        liked       = item["liked"] as? Boolean ?: false
                                        comentarios = (item["comentarios"] as? Number)?.toInt() ?: 0
                                    }
                                }
                            }
                        }
                    }
                    override fun onFailure(call: Call<List<Map<String, Any?>>>, t: Throwable) {}
                }
            )
        }
    }

    // ── Diálogo de calificación ──────────────────────────────────────────
    if (showRateDialog) {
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
                            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                                // Any HTTP reply, including an error status, closes the dialog and
                                // reloads the reviews. Only a transport failure keeps the dialog
                                // open and re-enables sending.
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
                    Text(nombre, fontSize = 13.sp, color = TextSecondary)
                    Spacer(Modifier.height(14.dp))
                    Row(
                        modifier            = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center
                    ) {
                        // Star i sets a rating of i + 1, in the range 1 to 5, and every star below
                        // the rating is drawn filled.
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

    Scaffold(
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        bottomBar = {
            val contactarWa = {
                AppAnalytics.contacto()
                val sid = UserProfile(context).getOrCreateSessionId()
                ApiClient.get().postClic(mapOf("slug" to slug, "src" to "wa", "sessionId" to sid))
                    .enqueue(object : Callback<Map<String, Any>> {
                        override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {}
                        override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {}
                    })
                val num = (whatsapp ?: "").replace(Regex("[^0-9+]"), "")
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$num")))
            }
            val llamar = {
                AppAnalytics.contacto()
                val sid = UserProfile(context).getOrCreateSessionId()
                ApiClient.get().postClic(mapOf("slug" to slug, "src" to "tel", "sessionId" to sid))
                    .enqueue(object : Callback<Map<String, Any>> {
                        override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {}
                        override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {}
                    })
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
                    // This shows the same contact count as the header.
                    Text("$clicks_ contactos", fontSize = 12.sp, color = TextSecondary, modifier = Modifier.weight(1f))
                    if (whatsapp != null) {
                        Button(onClick = contactarWa) { Text("WhatsApp") }
                    }
                    if (telefono != null) {
                        TextButton(onClick = llamar) { Text("Llamar") }
                    }
                    if (ownerId != null) {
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
            if (heroSrc.isNullOrBlank()) {
                Box(
                    Modifier.fillMaxWidth().height(240.dp).pawBackground(),
                    contentAlignment = Alignment.Center
                ) { PhosphorIcon("\uE316", tint = FalalaBlue.copy(alpha=0.4f), size=60.sp) }
            } else {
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

            LazyColumn(modifier = Modifier.fillMaxSize()) {
                item {
                    LugarHero(
                        allImages = allImages, lugarId = lugarId, context = context, allVideos = allVideos,
                        onOpenMedia = { lightboxIndex = it }, onBack = onBack, nombre = nombre, desc = desc,
                        slug = slug, userProfile = userProfile, lugar = lugar,
                        esFavorito = esFavorito, favLoading = favLoading,
                        onFavoritoChange = { esFavorito = it }, onFavLoadingChange = { favLoading = it }
                    )
                }
                item {
                    LugarHeader(
                        nombre    = nombre, ciudad   = ciudad,  verificado = verificado,
                        desc      = desc,   zona     = zona,
                        rating    = rating, views    = views_,  clicks     = clicks_,
                        selectedTab = selectedTab, onTabSelected = { selectedTab = it }
                    )
                }
                when (selectedTab) {
                    0 -> {
                        if (unifiedMedia.isNotEmpty()) {
                            // Each item keeps its global index before chunking into rows of three,
                            // so a tap opens the matching lightbox page. With 7 items the rows
                            // hold 3, 3 and 1, and the last row carries index 6.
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
                            LugarInfoTab(
                                desc = desc, descLarga = descLarga, categorias = categorias,
                                etiquetas = etiquetas, actividades = actividades, servicios = servicios,
                                horarios = horarios, direccion = direccion, referencias = referencias,
                                precioDetalle = precioDetalle, whatsapp = whatsapp, telefono = telefono,
                                instagram = instagram, facebook = facebook, web = web, email = email,
                                rating = rating, edadMin = edadMin, edadMax = edadMax,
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
                    // The empty text exists only to add space at the end of the list.
                    Text("", modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp, vertical = 18.dp))
                }
            }

            // ── Lightbox fullscreen — Pager nativo con fling ─────────────────
            if (lightboxIndex >= 0 && unifiedMedia.isNotEmpty()) {
                val videoCount = allVideos.size
                // Abrir siempre en el índice correcto del pager unificado
                val startPage = lightboxIndex.coerceIn(0, unifiedMedia.lastIndex)
                // pageCount is a lambda, so the pager follows the current list size.
                val pagerState = rememberPagerState(initialPage = startPage, pageCount = { unifiedMedia.size })
                val currentPage = pagerState.currentPage
                var showImgComments by remember { mutableStateOf(false) }

                // Inmersivo full screen
                val view = androidx.compose.ui.platform.LocalView.current
                // One ContextWrapper layer is unwrapped. If no Activity is found, the lightbox
                // opens without hiding the status bar.
                val activity = (view.context as? android.app.Activity)
                    ?: (view.context as? android.content.ContextWrapper)?.baseContext as? android.app.Activity
                // The status bar is hidden while the lightbox is composed and shown again when it
                // leaves, which happens when lightboxIndex returns to -1.
                DisposableEffect(Unit) {
                    activity?.let {
                        val ctrl = WindowInsetsControllerCompat(it.window, it.window.decorView)
                        ctrl.hide(WindowInsetsCompat.Type.statusBars())
                        ctrl.systemBarsBehavior =
                            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                    }
                    onDispose {
                        activity?.let {
                            WindowInsetsControllerCompat(it.window, it.window.decorView)
                                .show(WindowInsetsCompat.Type.statusBars())
                        }
                    }
                }

                Box(Modifier.fillMaxSize().background(Color.Black)) {
                    HorizontalPager(
                        state    = pagerState,
                        modifier = Modifier.fillMaxSize()
                    ) { page ->
                        LightboxPage(mediaItems = unifiedMedia, page = page, currentPage = currentPage)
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
                        if (isVideoPage) {
                            val vs = videoStats[currentPage]
                            // Vistas
                            LbMetricCol("\uE3D0", vs?.vistas ?: 0)
                            // Reacciones (likes totales)
                            LbMetricCol("\uE2A8", vs?.total ?: 0)
                            // Comentarios
                            LbMetricCol("\uE168", vs?.comentarios ?: 0)
                        } else {
                            val imgIdx = currentPage - videoCount
                            val stats = imageStats[imgIdx]
                            // Without a login the token is null, so no like handler is passed.
                            val token = userProfile.getUserToken()?.takeIf { userProfile.isLoggedIn() }?.let { "Bearer $it" }
                            // Vistas
                            LbMetricCol("\uE3D0", stats?.vistas ?: 0)
                            // Reacciones: solo con sesión iniciada
                            val onLike: (() -> Unit)? = if (token != null) ({
                                SoundManager.like()
                                ApiClient.get().toggleLikeImagen(token, lugarId, imgIdx)
                                    .enqueue(object : Callback<Map<String, Any?>> {
                                        override fun onResponse(call: Call<Map<String, Any?>>, response: Response<Map<String, Any?>>) {
                                            if (response.isSuccessful) {
                                                // The new like state is the opposite of the stats
                                                // captured when this page was composed, not a value
                                                // read from the response. The total moves by one and
                                                // never goes below 0, so a total of 0 that is
                                                // unliked stays at 0.
                                                val nowLiked = !(stats?.liked ?: false)
                                                imageStats[imgIdx] = ImageStats().apply {
                                                    vistas      = stats?.vistas ?: 0
                                                    liked       = nowLiked
                                                    total       = ((stats?.total ?: 0) + if (nowLiked) 1 else -1).coerceAtLeast(0)
                                                    comentarios = stats?.comentarios ?: 0
                                                }
                                            }
                                        }
                                        override fun onFailure(call: Call<Map<String, Any?>>, t: Throwable) {}
                                    })
                            }) else null
                            LbMetricCol("\uE2A8", stats?.total ?: 0, onLike)
                            // Comentarios
                            LbMetricCol("\uE168", stats?.comentarios ?: 0) {
                                SoundManager.tap()
                                showImgComments = true
                            }
                        }
                    }

                    // Panel comentarios imagen
                    if (showImgComments && currentPage >= videoCount) {
                        val imgIdx = currentPage - videoCount
                        ImagenComentariosSheet(
                            lugarId,
                            imgIdx,
                            userProfile,
                            {
                                // Each new comment bumps the local count by one and copies the
                                // other fields from the previous entry. An entry with no stats
                                // starts from zeros.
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
