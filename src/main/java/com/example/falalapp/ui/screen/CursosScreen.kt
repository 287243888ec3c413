/*
 * Shows a list of courses fetched from the API, with a row of category chips that filter it and a
 * lock on gold courses for users whose plan is not gold or premium. On first composition all
 * courses are loaded; tapping a chip stores the chosen category and requests that category again.
 * The request callbacks write the shared state (list, loading flag, error text, selected
 * category), and a `when` picks one of four views from that state. Each course map is drawn by
 * CursoCard, which works out its locked state from the course "tipo" and the user's plan. A tap
 * passes the whole course, serialized to JSON, to onCursoClick.
 */
package com.example.falalapp.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.falalapp.UserProfile
import com.example.falalapp.network.ApiClient
import com.example.falalapp.ui.component.IconBadge
import com.example.falalapp.ui.component.PhosphorIcon
import com.example.falalapp.ui.theme.BgLight
import com.example.falalapp.ui.theme.CardBorder
import com.example.falalapp.ui.theme.FalalaBlue
import com.example.falalapp.ui.theme.FalalaBlueLight
import com.example.falalapp.ui.theme.PurpleStat
import com.example.falalapp.ui.theme.SurfaceW
import com.example.falalapp.ui.theme.TextPrimary
import com.example.falalapp.ui.theme.TextSecondary
import com.example.falalapp.ui.theme.stickerShadow
import com.google.gson.Gson
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Pairs a chip label with the value sent to getCursos. "Todas" maps to null, meaning no filter,
 * which equals the initial catSelected, so that chip starts highlighted.
 */
private val CATEGORIAS_CURSOS = listOf(
    "Todas" to null, "Crianza" to "crianza", "Salud" to "salud",
    "Educación" to "educacion", "Nutrición" to "nutricion", "Desarrollo" to "desarrollo"
)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CursosScreen(
    userProfile   : UserProfile,
    onBack        : () -> Unit,
    onCursoClick  : (String) -> Unit = {}
) {
    // Raw course maps from the response body, shown as-is without mapping to a model.
    var cursos      by remember { mutableStateOf<List<Map<String, Any>>>(emptyList()) }
    var loading     by remember { mutableStateOf(true) }
    var error       by remember { mutableStateOf<String?>(null) }
    // Category of the chip the user tapped most recently. The callbacks compare against it to drop
    // answers that arrive late.
    var catSelected by remember { mutableStateOf<String?>(null) }
    // A missing plan counts as "free". Only "gold" and "premium" unlock gold courses.
    val plan        = userProfile.userPlan ?: "free"
    val esGold      = plan == "gold" || plan == "premium"
    val context     = LocalContext.current

    // Resets the flags before each request. Retrofit delivers enqueue callbacks on the Android
    // main thread, so the state is written there. An answer for a category that is no longer
    // selected is dropped.
    fun cargar(cat: String?) {
        loading = true; error = null
        ApiClient.get().getCursos(cat, null)
            .enqueue(object : Callback<List<Map<String, Any>>> {
                override fun onResponse(c: Call<List<Map<String, Any>>>, r: Response<List<Map<String, Any>>>) {
                    // Example: tap Salud, then Nutrición before Salud answers. catSelected is now
                    // "nutricion", so the "salud" response returns here and loading stays true
                    // until the Nutrición answer arrives. Tapping the same chip twice sends two
                    // requests that both pass this check, so whichever finishes last wins.
                    if (cat != catSelected) return
                    loading = false
                    // A successful response with a null body becomes an empty list, which shows
                    // the empty view. A non-2xx status shows its code, e.g. "Error 500".
                    if (r.isSuccessful) cursos = r.body() ?: emptyList()
                    else error = "Error ${r.code()}"
                }
                override fun onFailure(c: Call<List<Map<String, Any>>>, t: Throwable) {
                    if (cat != catSelected) return
                    // Any transport failure gives the same message; the Throwable is not
                    // inspected.
                    loading = false; error = "Sin conexión"
                }
            })
    }

    // The Unit key runs this once per entry into the composition. It passes null to match the
    // initial catSelected, so this response is not dropped.
    LaunchedEffect(Unit) { cargar(null) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text("Cursos", style = TextStyle(
                        fontWeight = FontWeight.Bold, fontSize = 18.sp))
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        PhosphorIcon("", tint = FalalaBlue, iconSize = 20.sp)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = SurfaceW)
            )
        },
        containerColor = BgLight
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // Filtros categoría
            LazyRow(
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Each Pair is destructured into the label shown and the category value.
                items(CATEGORIAS_CURSOS) { (nombre, cat) ->
                    val sel = catSelected == cat
                    Box(
                        Modifier.background(if (sel) FalalaBlue else SurfaceW,
                                RoundedCornerShape(20.dp))
                            .border(1.dp, if (sel) FalalaBlue else CardBorder, RoundedCornerShape(20.dp))
                            .clickable { catSelected = cat; cargar(cat) }
                            .padding(horizontal = 14.dp, vertical = 6.dp)
                    ) {
                        Text(nombre, color = if (sel) androidx.compose.ui.graphics.Color.White
                            else TextSecondary, fontSize = 12.sp,
                            fontWeight = if (sel) FontWeight.Bold else FontWeight.Medium)
                    }
                }
            }

            when {
                // The order of the branches matters. While loading, the spinner hides any previous
                // list or error. An error outranks an empty list, so a failed request never reads
                // as "no courses".
                loading -> Box(Modifier.fillMaxSize()) {
                    CircularProgressIndicator(Modifier.align(Alignment.Center), color = FalalaBlue)
                }
                error != null -> Box(Modifier.fillMaxSize()) {
                    // error is a delegated local property, so Kotlin cannot smart-cast it after
                    // the null check. The elvis only satisfies the String type.
                    Text(error ?: "", Modifier.align(Alignment.Center), color = TextSecondary)
                }
                // Reached after a successful load that returned no items, including the null-body
                // case above.
                cursos.isEmpty() -> Box(Modifier.fillMaxSize()) {
                    Column(Modifier.align(Alignment.Center),
                        horizontalAlignment = Alignment.CenterHorizontally) {
                        IconBadge(
                            emoji = "\ue62c", size = 84.dp, emojiSize = 40.sp,
                            phosphorSize = 28.dp, phosphorWeight = 5.dp,
                            phosphor = "book"
                        )
                        Spacer(Modifier.height(16.dp))
                        Text("No hay cursos disponibles", color = TextSecondary)
                    }
                }
                else -> LazyColumn(
                    contentPadding = PaddingValues(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Compose needs keys to be unique within the list. Entries without an "id"
                    // fall back to their content hash. The click forwards the whole course as
                    // JSON, which the detail route reads.
                    items(cursos, key = { it["id"] ?: it.hashCode() }) { curso ->
                        CursoCard(curso = curso, esGold = esGold,
                            onClick = { onCursoClick(Gson().toJson(curso)) })
                    }
                }
            }
        }
    }
}

/**
 * Reads each field with a safe cast and a default, so a missing or wrongly typed value never
 * throws. It also accepts null values, unlike the list type used by the caller.
 */
@Composable
private fun CursoCard(curso: Map<String, Any?>, esGold: Boolean, onClick: () -> Unit = {}) {
    val titulo    = curso["titulo"] as? String ?: "—"
    val desc      = curso["descripcion"] as? String ?: ""
    val tipo      = curso["tipo"] as? String ?: "gratuito"
    val cat       = curso["categoria"] as? String ?: ""
    // Succeeds only when the value is a Double, e.g. 45.0 becomes 45 and 12.9 truncates to 12. An
    // integer-typed value, a string or a missing key all show 0.
    val duracion  = (curso["duracionMinutos"] as? Double)?.toInt() ?: 0
    // Gold courses stay locked for users without a gold/premium plan
    val bloqueado = tipo == "gold" && !esGold

    // Modifier order counts: clip comes before background and clickable so both respect the 14 dp
    // corners, and padding comes last so the inner spacing stays inside the tap area. The card
    // stays clickable even when locked.
    Row(
        Modifier.fillMaxWidth()
            .stickerShadow(RoundedCornerShape(14.dp), 4.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(SurfaceW)
            .border(1.dp, CardBorder, RoundedCornerShape(14.dp))
            .clickable { onClick() }
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Locked and unlocked courses differ in glyph, background, tint and tilt; only unlocked
        // ones are rotated by -5 degrees.
        IconBadge(
            emoji = if (bloqueado) "\ue2fa" else "\ue3d0",
            size = 52.dp, emojiSize = 24.sp, phosphorSize = 16.dp,
            phosphorWeight = 3.5.dp,
            rotation = if (bloqueado) 0f else -5f,
            customBgColor = if (bloqueado) androidx.compose.ui.graphics.Color(0xFFF3F4F6) else FalalaBlueLight,
            customTint = if (bloqueado) TextSecondary else FalalaBlue
        )
        Spacer(Modifier.width(14.dp))
        // weight(1f) gives the text column all remaining width, keeping the trailing icon at the
        // right edge.
        Column(Modifier.weight(1f)) {
            Text(titulo,
                fontWeight = FontWeight.SemiBold,
                fontSize = 14.sp,
                color = if (bloqueado) TextSecondary else TextPrimary,
                maxLines = 2, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Capitalizes only the first letter, e.g. "salud" with 30 minutes gives "Salud ·
                // 30 min". An empty category leaves the line starting with " · ".
                Text("${cat.replaceFirstChar { it.uppercase() }} · ${duracion} min",
                    fontSize = 11.sp, color = TextSecondary)
                // The badge depends only on tipo, so gold courses show it even for users whose
                // plan unlocks them.
                if (tipo == "gold") {
                    Box(
                        Modifier.clip(RoundedCornerShape(4.dp))
                            .background(androidx.compose.ui.graphics.Color(0xFFF0FBE0))
                            .padding(horizontal = 5.dp, vertical = 1.dp)
                    ) {
                        Text("Premium", fontSize = 9.sp,
                            fontWeight = FontWeight.Bold, color = PurpleStat)
                    }
                }
            }
            // Locked cards hide the description and show the upgrade line below in its place.
            if (desc.isNotBlank() && !bloqueado) {
                Spacer(Modifier.height(4.dp))
                Text(desc, fontSize = 12.sp,
                    color = TextSecondary, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            if (bloqueado) {
                Spacer(Modifier.height(4.dp))
                Text("Disponible con Premium",
                    fontSize = 12.sp,
                    color = PurpleStat, fontWeight = FontWeight.Medium)
            }
        }
        // The trailing icon appears only on unlocked cards. The click handler is the same for
        // both.
        if (!bloqueado) {
            PhosphorIcon("\ue13a",
                tint = TextSecondary, iconSize = 20.sp)
        }
    }
}
