/*
 * Renders form media tiles inside a FlowRow. GalleryTiles turns each saved URL in galleryUrls and
 * then each picked Uri in galleryUris into a CdkMediaTile. Each tile gets a remembered removal
 * lambda that deletes its entry from the snapshot list it came from, so the list change recomposes
 * the row and the tile disappears. CdkMediaTile draws a fixed 96 dp rounded box with the image,
 * optional video and Portada overlays, and a small circular remove button in the top-right corner.
 */
package com.example.falalapp.ui.screen

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.falalapp.ui.component.FalalImage
import com.example.falalapp.ui.component.PhosphorIcon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.GalleryTiles(
    galleryUrls: SnapshotStateList<String>,
    galleryUris: SnapshotStateList<Uri>
) {
    galleryUrls.forEach { url ->
        // Keyed on url so each callback removes its own saved image from galleryUrls.
        val onRemove = remember<() -> Unit>(url) { {
            galleryUrls.remove(url)
        } }
        // Saved URLs have no separate thumbnail and are flagged as neither video nor portada here.
        CdkMediaTile(url, null, false, false, onRemove)
    }
    // Picked Uris are displayed through their string form, but removal matches the Uri object
    // itself by equality in the list.
    galleryUris.forEach { uri ->
        val uriStr = uri.toString()
        // The key makes remember rebuild the lambda whenever this position now holds a different
        // Uri, so no stale lambda removes the wrong item.
        val onRemove = remember<() -> Unit>(uri) { {
            galleryUris.remove(uri)
        } }
        CdkMediaTile(uriStr, null, false, false, onRemove)
    }
}

/** Miniatura de un medio del formulario: imagen (o miniatura del video) y botón para quitarlo. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.CdkMediaTile(
    url: String,
    thumbnail: String?,
    isVideo: Boolean,
    isPortada: Boolean,
    onRemove: () -> Unit,
) {
    Box(Modifier.padding(4.dp).size(96.dp).clip(RoundedCornerShape(12.dp)).background(Color(0xFFF3F4F6))) {
        // A non-null thumbnail is shown instead of url, for example a still frame of a video; both
        // gallery lists pass null, so their url is loaded.
        FalalImage(thumbnail ?: url, null, Modifier.size(96.dp))
        // The play glyph is centered over the image only for videos, so the user can tell them
        // apart from photos.
        if (isVideo) PhosphorIcon("\ue3d0", tint = Color.White, size = 28.sp, modifier = Modifier.align(Alignment.Center))
        if (isPortada) Text("Portada", color = Color.White, fontSize = 10.sp,
            modifier = Modifier.align(Alignment.BottomStart).background(Color.Black.copy(alpha = 0.45f)).padding(horizontal = 6.dp, vertical = 2.dp))
        // The remove button comes last so it draws above the image and overlays and gets the tap;
        // the semantics label names the bare × glyph for screen readers.
        Box(
            Modifier.align(Alignment.TopEnd).padding(4.dp).size(22.dp).clip(CircleShape)
                .background(Color.Black.copy(alpha = 0.55f)).clickable(onClick = onRemove)
                .semantics { contentDescription = "Quitar" },
            contentAlignment = Alignment.Center,
        ) { Text("×", color = Color.White, fontSize = 14.sp) }
    }
}
