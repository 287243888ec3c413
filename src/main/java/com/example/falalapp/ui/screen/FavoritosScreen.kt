/*
 * Shows the signed-in user's favourite places, fetched from the API, as one of four states: a
 * spinner while loading, an error message with a retry button, an empty message, or a list of
 * cards. The screen keeps four remembered state holders; cargar writes loading, error and items
 * from the getFavoritos response, once when the screen first appears and again on each retry. Each
 * card's remove button adds that item's id to removingIds and calls toggleFavorito. On success the
 * item is dropped from the list and AppCache.invalidateFavoritos is called; on any outcome the id
 * leaves removingIds. Tapping a card passes the item, serialized to JSON with Gson, to
 * onLugarClick.
 */
package com.example.falalapp.ui.screen

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.falalapp.AppCache
import com.example.falalapp.R
import com.example.falalapp.UserProfile
import com.example.falalapp.network.ApiClient
import com.example.falalapp.ui.component.PhosphorIcon
import com.example.falalapp.ui.theme.bgLight
import com.example.falalapp.ui.theme.cardBorder
import com.example.falalapp.ui.theme.falalaBlue
import com.example.falalapp.ui.theme.falalaBlueLight
import com.example.falalapp.ui.theme.redDanger
import com.example.falalapp.ui.theme.stickerShadow
import com.example.falalapp.ui.theme.surfaceW
import com.example.falalapp.ui.theme.textPrimary
import com.example.falalapp.ui.theme.textSecondary
import com.example.falalapp.util.SoundManager
import com.google.gson.Gson
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FavoritosScreen(
    userProfile: UserProfile,
    onBack: () -> Unit,
    onLugarClick: (String) -> Unit
) {
    // The same header value is sent with both the list fetch and every remove call.
    val token = "Bearer ${userProfile.userToken}"
    val context = LocalContext.current
    // Items are the raw JSON objects as maps, so every field is read by string key and cast where
    // it is used.
    val items          = remember { mutableStateOf<List<Map<String, Any?>>>(emptyList()) }
    val loading        = remember { mutableStateOf(true) }
    val error          = remember { mutableStateOf<String?>(null) }
    // Holds the ids of items whose remove request is still in flight; typed Any? because ids come
    // untyped out of the maps.
    val removingIds    = remember { mutableStateOf<Set<Any?>>(emptySet()) }

    // With Unit as key this runs once when the screen enters composition, not on recomposition, so
    // later reloads happen only through the retry button.
    LaunchedEffect(Unit) {
        cargar(token, loading, error, items)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Mis favoritos", fontWeight = FontWeight.Bold, color = textPrimary) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        PhosphorIcon(unicode = "\uE136", color = textPrimary, size = 20.sp)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = surfaceW)
            )
        },
        containerColor = bgLight
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Order matters: loading is checked first, so the spinner wins even while items is
            // still empty, and cargar clears error before fetching so a retry switches from the
            // error view to the spinner.
            when {
                loading.value -> CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center), color = falalaBlue
                )
                error.value != null -> Column(
                    modifier = Modifier.align(Alignment.Center),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The fallback only satisfies the nullable type; this branch is reached only
                    // when error is non-null.
                    Text(error.value ?: "", color = textSecondary)
                    Spacer(Modifier.height(12.dp))
                    // Retry reruns cargar, which sets loading back to true and clears the old
                    // message before the new request.
                    Button(
                        onClick = { SoundManager.tap(); cargar(token, loading, error, items) },
                        colors = ButtonDefaults.buttonColors(
                            containerColor = falalaBlueLight, contentColor = falalaBlue
                        )
                    ) { Text("Reintentar") }
                }
                // Reached after a successful load that returned no items, or after the last card
                // has been removed.
                items.value.isEmpty() -> Column(
                    modifier = Modifier.align(Alignment.Center).padding(32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Image(
                        painter = painterResource(R.drawable.mascota),
                        contentDescription = null,
                        modifier = Modifier.size(110.dp)
                    )
                    Spacer(Modifier.height(16.dp))
                    Text("Aún no tienes favoritos", color = textPrimary,
                        fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "Toca el corazón en cualquier lugar del feed para guardarlo aquí",
                        color = textSecondary, fontSize = 13.sp, lineHeight = 20.sp
                    )
                }
                else -> LazyColumn(
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // The count gets a plural ending for every size but one: 1 gives "1 guardado",
                    // 3 gives "3 guardados", 0 never shows here because the empty branch handles
                    // it.
                    item {
                        Text(
                            "${items.value.size} guardado${if (items.value.size != 1) "s" else ""}",
                            color = textSecondary,
                            fontSize = 12.sp,
                            modifier = Modifier.padding(bottom = 4.dp)
                        )
                    }
                    // Keys use the place id so each card keeps its identity while others are
                    // removed around it; the map's hashCode is the fallback when an item has no
                    // id.
                    items(
                        items.value,
                        key = { it["id"] ?: it.hashCode() }
                    ) { lugar ->
                        FavoritoCard(
                            item      = lugar,
                            removing  = removingIds.value.contains(lugar["id"]),
                            onRemove  = {
                                removingIds.value = removingIds.value + (lugar["id"] ?: Unit)
                                ApiClient.get().toggleFavorito(token, (lugar["id"] as Number).toInt())
                                    .enqueue(object : Callback<Map<String, Any>> {
                                        // Called for any HTTP response, including error codes, so
                                        // the id is cleared first to stop the spinner and
                                        // re-enable the button whatever the status.
                                        override fun onResponse(
                                            c: Call<Map<String, Any>>,
                                            r: Response<Map<String, Any>>
                                        ) {
                                            removingIds.value = removingIds.value - (lugar["id"] ?: Unit)
                                            // Only a 2xx response changes the list; otherwise the
                                            // card stays and no message is shown.
                                            if (r.isSuccessful) {
                                                // A new filtered list is assigned rather than
                                                // mutating the old one, so the state change triggers
                                                // recomposition; every entry with that id is
                                                // dropped.
                                                items.value = items.value.filter { it["id"] != lugar["id"] }
                                                // Called only after the server accepted the toggle.
                                                AppCache.invalidateFavoritos()
                                            }
                                        }
                                        // On a transport failure the card stays in the list and
                                        // the button is enabled again, with no message shown.
                                        override fun onFailure(c: Call<Map<String, Any>>, t: Throwable) {
                                            removingIds.value = removingIds.value - (lugar["id"] ?: Unit)
                                        }
                                    })
                            },
                            onClick = { onLugarClick(Gson().toJson(lugar)) }
                        )
                    }
                }
            }
        }
    }
}

// ─── Favorite Card ────────────────────────────────────────────────────────────
@Composable
private fun FavoritoCard(
    item: Map<String, Any?>,
    removing: Boolean,
    onRemove: () -> Unit,
    onClick: () -> Unit
) {
    // Every field uses a safe cast, so a missing or wrongly typed value falls back instead of
    // throwing: nombre becomes "—", descripcion becomes empty, portada and ciudad become null.
    val nombre      = item["nombre"] as? String ?: "—"
    val descripcion = item["descripcion_corta"] as? String ?: ""
    // imagenes and ubicacion are nested JSON objects, read as untyped maps.
    val imagenes    = item["imagenes"] as? Map<*, *>
    val portada     = imagenes?.get("portada") as? String
    val ubicacion   = item["ubicacion"] as? Map<*, *>
    val ciudad      = ubicacion?.get("ciudad") as? String

    // The shadow is applied before the clip so it is drawn outside the rounded shape; clipping
    // before background and clickable keeps the fill and the ripple inside the corners; the fixed
    // 88dp height matches the 88dp thumbnail width.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .stickerShadow(RoundedCornerShape(14.dp), elevation = 4.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(surfaceW)
            .border(1.dp, cardBorder, RoundedCornerShape(14.dp))
            .clickable(onClick = {
                SoundManager.tap()
                onClick()
            })
            .height(88.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // ── Thumbnail ─────────────────────────────────────────────────────────
        if (portada != null) {
            // Crop fills the 88dp box and cuts off the overflow; only the left corners are rounded
            // so the image follows the card's left edge.
            AsyncImage(
                model = portada,
                contentDescription = nombre,
                modifier = Modifier
                    .width(88.dp)
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(topStart = 14.dp, bottomStart = 14.dp)),
                contentScale = ContentScale.Crop
            )
        } else {
            // Used when the item has no portada URL, keeping the same 88dp slot so text lines up
            // across cards.
            Box(
                modifier = Modifier
                    .width(88.dp)
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(topStart = 14.dp, bottomStart = 14.dp))
                    .background(Color(0xFFF4F4F4)),
                contentAlignment = Alignment.Center
            ) {
                PhosphorIcon(unicode = "\uE316", color = falalaBlue, size = 30.sp)
            }
        }

        // ── Info ──────────────────────────────────────────────────────────────
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.Center
        ) {
            // One line with an ellipsis keeps long names from growing the fixed-height row.
            Text(
                nombre,
                color = textPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The city row is omitted when the city is missing or blank, and its spacer goes with
            // it.
            if (!ciudad.isNullOrBlank()) {
                Spacer(Modifier.height(3.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    PhosphorIcon(unicode = "\uE316", color = textSecondary, size = 11.sp)
                    Spacer(Modifier.width(2.dp))
                    Text(ciudad, color = textSecondary, fontSize = 12.sp)
                }
            }
            // The short description gets at most two lines, ellipsized, to fit within the 88dp
            // card.
            if (descripcion.isNotBlank()) {
                Spacer(Modifier.height(3.dp))
                Text(
                    descripcion,
                    color = textSecondary,
                    fontSize = 12.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }

        // ── Remove button ──────────────────────────────────────────────────────
        IconButton(
            onClick = {
                SoundManager.unlike()
                onRemove()
            },
            modifier = Modifier.align(Alignment.CenterVertically),
            enabled = !removing
        ) {
            // While removing, the button is disabled and shows a small spinner, so the same item
            // cannot send a second toggle call until the first one answers.
            if (removing) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = redDanger,
                    strokeWidth = 2.dp
                )
            } else {
                PhosphorIcon(unicode = "\uE2A8", contentDescription = "Quitar favorito",
                    color = redDanger)
            }
        }
    }
}

// ─── Helper ───────────────────────────────────────────────────────────────────
private fun cargar(
    token: String,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    items: MutableState<List<Map<String, Any?>>>
) {
    // Both are reset before the request so the screen shows the spinner instead of a stale error.
    loading.value = true
    error.value = null
    // enqueue returns at once; the results reach the state holders only through the callbacks
    // below.
    ApiClient.get().getFavoritos(token).enqueue(object : Callback<List<Map<String, Any?>>> {
        override fun onResponse(
            call: Call<List<Map<String, Any?>>>,
            response: Response<List<Map<String, Any?>>>
        ) {
            loading.value = false
            // A successful response with a null body is treated as an empty list, which shows the
            // empty view; any non-2xx status shows its code, e.g. 404 gives "Error 404".
            if (response.isSuccessful) items.value = response.body() ?: emptyList()
            else error.value = "Error ${response.code()}"
        }
        // Transport failures, such as no network, always show the same fixed message regardless of
        // the exception.
        override fun onFailure(call: Call<List<Map<String, Any?>>>, t: Throwable) {
            loading.value = false
            error.value = "Sin conexión"
        }
    })
}
