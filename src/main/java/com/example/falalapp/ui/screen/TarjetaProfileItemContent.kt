/*
 * Draws the top header of a profile screen as one lazy-list item: a 214 dp box with a back button
 * at the top-left and a row of badges and buttons at the top-right. The caller owns every
 * MutableState and the Uri launcher; this code reads the field states to score profile
 * completeness and only writes the two sheet flags. Because the state values are read during
 * composition, the percentage badge and the upload spinner redraw whenever the caller changes
 * those states. Clicks either call onBack, launch the image picker, or set a sheet flag to true.
 */
package com.example.falalapp.ui.screen

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.falalapp.model.Tarjeta
import com.example.falalapp.ui.component.PhosphorIcon
import com.example.falalapp.ui.component.bounceClick
import com.example.falalapp.ui.theme.FalalaBlue
import com.example.falalapp.ui.theme.FalalaBlueLight
import com.example.falalapp.util.SoundManager

/**
 * Must be called inside a lazy list's item block, because it is declared as an extension on
 * LazyItemScope. It does not handle the picker's result or set uploadingPortadaState; both are
 * left to the caller.
 */
@Composable
internal fun LazyItemScope.TarjetaProfileItemContent(
    onBack: () -> Unit,
    tarjeta: Tarjeta,
    portadaUrl: String?,
    allVideos: List<Tarjeta.Video>,
    horarios: SnapshotStateMap<String, Triple<Boolean, String, String>>,
    portadaPicker: ManagedActivityResultLauncher<String, Uri?>,
    portadaLocalUriState: MutableState<Uri?>,
    descripcionState: MutableState<String>,
    telefonoState: MutableState<String>,
    whatsappState: MutableState<String>,
    descripcionLargaState: MutableState<String>,
    showCompletitudSheetState: MutableState<Boolean>,
    uploadingPortadaState: MutableState<Boolean>,
    showOptionsSheetState: MutableState<Boolean>,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(214.dp)
    ) {
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier
                .align(Alignment.TopStart)
                .statusBarsPadding()
                .padding(
                    start = 8.dp,
                    top = 8.dp,
                )
                .size(38.dp)
                .clip(CircleShape)
                .background(color = Color.Black.copy(alpha = 0.35f))
                .clickable { onBack() },
        ) {
            PhosphorIcon(
                "\ue058",
                color = Color.White,
                size = 17.sp,
            )
        }
        Row(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .statusBarsPadding()
                .padding(
                    top = 8.dp,
                    end = 12.dp,
                ),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The "Activa" pill is only composed when pautado is true; otherwise the row starts
            // with the completeness badge.
            if (tarjeta.pautado) {
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(20.dp))
                        .background(color = FalalaBlue)
                        .padding(
                            horizontal = 10.dp,
                            vertical = 5.dp,
                        )
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        PhosphorIcon(
                            "\ue2de",
                            color = Color.White,
                            size = 9.sp,
                        )
                        Text(text = "Activa", color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
            // Completitud del perfil: seis criterios, cada uno vale lo mismo
            val portadaActual = portadaLocalUriState.value ?: portadaUrl
            // The text is trimmed before it is measured, so padding it with spaces does not reach
            // the 30-character minimum.
            val tieneDesc: Boolean = descripcionState.value.trim().length >= 30
            // portadaActual can hold either a Uri or a String, so toString is used to test both
            // the same way; null and blank both count as having no photo.
            val tieneFoto: Boolean = !portadaActual?.toString().isNullOrBlank()
            val tieneVideo: Boolean = allVideos.isNotEmpty()
            // Filling in either the phone or the WhatsApp field is enough for this check.
            val tieneContacto: Boolean = telefonoState.value.isNotBlank() || whatsappState.value.isNotBlank()
            val tieneDescLarga: Boolean = descripcionLargaState.value.trim().length >= 60
            // This passes if any entry's Boolean flag is true; an empty map or a map with all
            // flags false fails it.
            val tieneHorario: Boolean = horarios.count { it.value.first } > 0
            val checks: List<Boolean> = listOf(tieneDesc, tieneFoto, tieneVideo, tieneContacto, tieneDescLarga, tieneHorario)
            val completados: Int = checks.count { it }
            // Integer division rounds down. For example, 4 of 6 gives 400 / 6 = 66 and 5 of 6
            // gives 83. Only a full 6 of 6 reaches 100.
            val pct: Int = completados * 100 / 6
            val completa: Boolean = completados == 6
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(20.dp))
                    .background(color = Color.Black.copy(alpha = 0.4f))
                    .bounceClick(0.92f) {
                        SoundManager.tap()
                        showCompletitudSheetState.value = true
                    }
                    .padding(
                        horizontal = 10.dp,
                        vertical = 5.dp,
                    )
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(3.dp),
                ) {
                    PhosphorIcon(
                        if (completa) "\ue184" else "\ue6a2",
                        color = Color.White,
                        size = 9.sp,
                    )
                    // When complete, the text shows a fixed "100%", which is the same value pct
                    // has at 6 of 6. The icon also switches on completa.
                    Text(text = if (completa) "100%" else "$pct%", color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                }
            }
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier
                    .size(42.dp)
                    .clip(CircleShape)
                    .background(color = FalalaBlueLight)
                    .border(width = 2.dp, color = Color.White, shape = CircleShape)
                    .clickable(enabled = !uploadingPortadaState.value) {
                        SoundManager.tap()
                        portadaPicker.launch("image/*")
                    },
            ) {
                // During an upload, the same circle shows a spinner in place of the icon, so the
                // button keeps its size.
                if (uploadingPortadaState.value) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = FalalaBlue,
                        strokeWidth = 2.dp,
                    )
                } else {
                    PhosphorIcon(
                        "\ue10e",
                        color = FalalaBlue,
                        size = 16.sp,
                    )
                }
            }
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier
                    .size(38.dp)
                    .clip(CircleShape)
                    .background(color = Color.Black.copy(alpha = 0.36f))
                    .bounceClick(0.85f) {
                        SoundManager.menu()
                        // This only raises the flag; showing the options sheet and closing it
                        // again are left to whoever observes showOptionsSheetState.
                        showOptionsSheetState.value = true
                    },
            ) {
                PhosphorIcon("\ue208", color = Color.White, size = 17.sp)
            }
        }
    }
}
