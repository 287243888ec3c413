/*
 * Hosts the app's two-page main screen and the one-time city question shown over it. MainScreen
 * keeps a two-page pager state, routes page 0 to ChatScreen and page 1 to FeedScreen, and launches
 * page changes through a remembered coroutine scope. Two flags in the private "falala_ui"
 * preferences gate one-time behavior: feed_descubierto is set once page 1 settles, and
 * ciudad_preguntada is set when the user picks or skips a city. CiudadPickerDialog only collects
 * the choice and reports it through callbacks, while MainScreen saves it, writes the flag and
 * hides the dialog.
 */
package com.example.falalapp.ui.screen

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.falalapp.UserProfile
import com.example.falalapp.ui.component.PhosphorIcon
import com.example.falalapp.ui.component.bounceClick
import com.example.falalapp.ui.theme.CardBorder
import com.example.falalapp.ui.theme.FalalaBlue
import com.example.falalapp.ui.theme.FalalaBlueLight
import com.example.falalapp.ui.theme.PurpleMain
import com.example.falalapp.ui.theme.SurfaceW
import com.example.falalapp.ui.theme.TextHint
import com.example.falalapp.ui.theme.TextPrimary
import com.example.falalapp.ui.theme.TextSecondary
import com.example.falalapp.util.SoundManager
import com.example.falalapp.util.UbicacionOnce
import kotlinx.coroutines.launch

/**
 * Ten preset cities are shown two per row in the picker, which gives five full rows. An odd count
 * would leave a last row with one cell, and the spacer in the picker handles that case.
 */
private val CIUDADES_COMUNES = listOf(
    "Bogotá", "Medellín", "Cali", "Barranquilla", "Cartagena",
    "Bucaramanga", "Pereira", "Santa Marta", "Cúcuta", "Ibagué"
)

/**
 * Contenedor con deslizamiento horizontal entre ChatScreen (página 0) y FeedScreen (página 1).
 * Usa HorizontalPager de Compose Foundation.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MainScreen(
    userProfile: UserProfile,
    onLugarClick: (lugarId: String) -> Unit,
    onProfileClick: () -> Unit,
    onChatDirectoClick: (otroUid: Int, otroApodo: String) -> Unit
) {
    // The page count is fixed at 2, and the when in the pager content maps exactly indexes 0 and
    // 1, so adding a page also needs a new branch there.
    val pagerState = rememberPagerState(pageCount = { 2 })
    val scope = rememberCoroutineScope()
    // targetPage becomes 1 as soon as a swipe or animated scroll heads toward the feed, before the
    // scroll settles, so this is true slightly ahead of currentPage.
    val isFeedActive = pagerState.targetPage == 1

    // Feature discovery: se recuerda si el feed ya se abrió una vez.
    val context = LocalContext.current
    // remember keeps one SharedPreferences handle across recompositions instead of looking it up
    // on each one.
    val feedPrefs = remember { context.getSharedPreferences("falala_ui", Context.MODE_PRIVATE) }
    // The preference is read once, on first composition. After that the in-memory state is the
    // source of truth and the preference is only written, never re-read.
    var feedDescubierto by remember { mutableStateOf(feedPrefs.getBoolean("feed_descubierto", false)) }
    // Keyed on currentPage, so it reruns after each settled page change. The guard means the flag
    // is written at most once.
    LaunchedEffect(pagerState.currentPage) {
        if (pagerState.currentPage == 1 && !feedDescubierto) {
            feedDescubierto = true
            feedPrefs.edit().putBoolean("feed_descubierto", true).apply()
        }
    }

    // Mientras Mundo no se ha descubierto, el chat se asoma hacia el feed y vuelve a su sitio.
    LaunchedEffect(Unit) {
        // Runs once on entry using the value read from preferences. If the feed was discovered in
        // any earlier session, this is skipped.
        if (!feedDescubierto) peekAtSecondPage(pagerState)
    }

    // Ubicación: preguntar UNA vez. Una vez preguntada (aunque la salte) nunca vuelve a aparecer.
    // Si ya tiene ciudad, ni se muestra esto.
    val pedirCiudadState = remember {
        // Shown only when the profile has no city, whether null or blank, and the user was never
        // asked.
        mutableStateOf(userProfile.ciudad.isNullOrBlank() && !feedPrefs.getBoolean("ciudad_preguntada", false))
    }
    // The raw MutableState is kept in pedirCiudadState so it can be handed to pedirCiudadInicial,
    // which runs in a coroutine outside this composable. pedirCiudad is the delegated view used
    // here.
    var pedirCiudad by pedirCiudadState
    // Fallback SILENCIOSO: si ya dio permiso de ubicación, autodetecta la ciudad sin molestarlo.
    LaunchedEffect(Unit) {
        // Only tried when the dialog would show and location permission is already granted.
        // userProfile.ciudad is read again after resolverCiudad returns, so the dialog closes only
        // if a city ended up on the profile. ciudad_preguntada is not written on this path.
        if (pedirCiudad && UbicacionOnce.tienePermiso(context)) {
            UbicacionOnce.resolverCiudad(context)
            if (!userProfile.ciudad.isNullOrBlank()) pedirCiudad = false
        }
    }
    // The dialog is in composition only while the flag is true. onSelect and onSkip clear the flag
    // directly.
    if (pedirCiudad) {
        CiudadPickerDialog(
            onSelect = { ciudad ->
                userProfile.saveCiudad(ciudad)
                feedPrefs.edit().putBoolean("ciudad_preguntada", true).apply()
                pedirCiudad = false
                scope.launch { playSaveSound() }
            },
            onUbicacion = {
                // Geolocaliza una vez → ciudad. The flag is written whether or not a city was
                // resolved, so a failed lookup still counts as asked and the dialog never returns.
                scope.launch { pedirCiudadInicial(context, feedPrefs, pedirCiudadState) }
            },
            onSkip = {
                feedPrefs.edit().putBoolean("ciudad_preguntada", true).apply()
                pedirCiudad = false
            }
        )
    }

    // Back gesture/botón: en Mundo (página 1) vuelve al chat (página 0) en vez de cerrar la app.
    // En el chat no se activa (enabled=false) y el back sale de la app normalmente.
    BackHandler(enabled = pagerState.currentPage == 1) {
        // The handler is enabled only while page 1 is the settled current page, and the scroll
        // back runs as a coroutine in scope.
        scope.launch { swipeToFirstPage(pagerState) }
    }

    HorizontalPager(
        state = pagerState,
        modifier = Modifier.fillMaxSize()
    ) { page ->
        when (page) {
            // The feed and Mundo callbacks both launch the same scroll toward page 1.
            // feedDescubierto is passed down so ChatScreen can change what it shows based on it.
            0 -> ChatScreen(
                userProfile = userProfile,
                onLugarClick = onLugarClick,
                onProfileClick = onProfileClick,
                onFeedClick = { scope.launch { swipeToSecondPage(pagerState) } },
                feedDescubierto = feedDescubierto,
                onMundoClick = { scope.launch { swipeToSecondPage(pagerState) } }
            )
            // isVisible comes from targetPage rather than currentPage, so it becomes true as soon
            // as navigation toward the feed starts.
            1 -> FeedScreen(
                isVisible = isFeedActive,
                userProfile = userProfile,
                onLugarClick = onLugarClick,
                onChatDirectoClick = onChatDirectoClick
            )
        }
    }
}

@Composable
private fun CiudadPickerDialog(
    onSelect: (String) -> Unit,
    onUbicacion: () -> Unit,
    onSkip: () -> Unit
) {
    // Holds the free-text city. It is local to the dialog, so it resets to empty whenever the
    // dialog leaves composition.
    var otra by remember { mutableStateOf("") }
    // Pedir permiso UNA vez; si lo da → ubicación real. Si no → elige de la lista o escribe.
    val context = LocalContext.current
    // The launcher is registered during composition, as the Activity Result API requires, and is
    // then used from the location button's click.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grants ->
        val ok = grants[android.Manifest.permission.ACCESS_FINE_LOCATION] == true ||
            grants[android.Manifest.permission.ACCESS_COARSE_LOCATION] == true
        // Either a fine or a coarse grant is enough. A missing key counts as denied because the
        // value is compared with true. On denial only a tap sound plays, and the dialog stays open
        // so the user can still pick or type a city.
        if (ok) onUbicacion() else SoundManager.tap()
    }
    // Tapping outside the dialog or pressing back calls onSkip, so dismissing counts the same as
    // pressing Después.
    AlertDialog(
        onDismissRequest = onSkip,
        containerColor = SurfaceW,
        icon = { Text("📍", fontSize = 28.sp) },
        title = { Text("¿Dónde vives?", color = TextPrimary, fontWeight = FontWeight.Bold, fontSize = 18.sp) },
        text = {
            Column {
                Text("Pa mostrarte lugares y actividades CERCA de tus hijos.",
                    color = TextSecondary, fontSize = 13.sp)
                Spacer(Modifier.height(14.dp))
                // Botón principal: usar la ubicación del celular
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                        .background(FalalaBlueLight)
                        .bounceClick {
                            SoundManager.select()
                            // If permission is already granted, the request is skipped and
                            // onUbicacion runs straight away. Otherwise the launcher's result
                            // callback decides what happens.
                            if (UbicacionOnce.tienePermiso(context)) onUbicacion()
                            else permLauncher.launch(UbicacionOnce.PERMISOS)
                        }
                        .padding(vertical = 11.dp),
                    horizontalArrangement = Arrangement.Center
                ) {
                    PhosphorIcon("\ue486", tint = FalalaBlue, fontSize = 15.sp)
                    Spacer(Modifier.width(7.dp))
                    Text("Usar mi ubicación", color = FalalaBlue, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.height(12.dp))
                Text("o elige tu ciudad", color = TextHint, fontSize = 11.sp)
                Spacer(Modifier.height(8.dp))
                // chunked(2) splits the ten cities into five pairs, and each pair becomes one row
                // of equal-weight cells.
                CIUDADES_COMUNES.chunked(2).forEach { par ->
                    Row(Modifier.fillMaxWidth().padding(bottom = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top) {
                        par.forEach { c ->
                            Box(
                                Modifier.weight(1f).clip(RoundedCornerShape(12.dp))
                                    .background(Color(0xFFF4F4F4))
                                    .bounceClick { SoundManager.select(); onSelect(c) }
                                    .padding(vertical = 10.dp),
                                contentAlignment = Alignment.Center
                            ) { Text(c, color = FalalaBlue, fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
                        }
                        // A lone last city keeps half width because the empty second slot is
                        // filled with an equal-weight spacer.
                        if (par.size == 1) Spacer(Modifier.weight(1f))
                    }
                }
                OutlinedTextField(
                    value = otra, onValueChange = { otra = it },
                    label = { Text("Escribe tu ciudad") },
                    singleLine = true, modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    colors = OutlinedTextFieldDefaults.colors(cursorColor = PurpleMain,
                        focusedBorderColor = PurpleMain,
                        unfocusedBorderColor = CardBorder, focusedLabelColor = PurpleMain)
                )
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    if (otra.isNotBlank()) {
                        // The text is trimmed so surrounding spaces are not saved. The isNotBlank
                        // guard repeats the button's enabled check, so a blank entry never reaches
                        // onSelect.
                        SoundManager.select(); onSelect(otra.trim())
                    }
                },
                enabled = otra.isNotBlank(),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = FalalaBlueLight, contentColor = FalalaBlue)
            ) { Text("Listo") }
        },
        dismissButton = { TextButton(onClick = onSkip) { Text("Después") } }
    )
}
