/*
 * Renders one lightbox page by dispatching on the media item's type string: videos go to the
 * lightbox player, images to a Coil image scaled to fit the page, and any other type renders
 * nothing.
 */
package com.example.falalapp.ui.screen

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage

/**
 * Page content for the lightbox HorizontalPager: plays videos and shows images.
 * Only the page at [lbCurrentPage] plays its video.
 */
internal class PagerMediaContent(
    private val unifiedMedia: List<LugarMediaItem>,
    private val lbCurrentPage: Int,
) {
    /**
     * The page index must lie within unifiedMedia, since any larger index throws.
     */
    @Composable
    operator fun invoke(pagerScope: PagerScope, page: Int) {
        // Matching is exact and case-sensitive, so a type such as "Video" falls to the empty
        // branch.
        when (unifiedMedia[page].type) {
            "video" -> LugarLightboxVideoPlayer(
                unifiedMedia[page].url,
                page == lbCurrentPage,
            )
            "image" -> AsyncImage(
                model = unifiedMedia[page].url,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
            else -> {}
        }
    }
}
