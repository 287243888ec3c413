package com.example.falalapp.ui.screen

import android.net.Uri
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList

@Composable
private fun FlowRowScope.GalleryTiles(
    galleryUrls: SnapshotStateList<String>,
    galleryUris: SnapshotStateList<Uri>
) {
    galleryUrls.forEach { url ->
        val onRemove = remember { {} }
        CdkMediaTile(url, null, false, false, onRemove)
    }
    galleryUris.forEach { uri ->
        val uriStr = uri.toString()
        // Keyed on uri so each callback removes its own entry from galleryUris.
        val onRemove = remember(uri) { {
            galleryUris.remove(uri)
        } }
        CdkMediaTile(uriStr, null, false, false, onRemove)
    }
}
