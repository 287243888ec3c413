/*
 * Plays a hint on a pager: from page 0 it slides 22% toward the next page over 750 ms, pauses,
 * then springs back with a bounce.
 */
package com.example.falalapp.ui.screen

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.delay

// Nudges the first page partly aside, then springs it back into place.
internal suspend fun peekAtSecondPage(pagerState: PagerState) {
    // Skipped unless on the first page and idle, so the hint does not start during a user's drag.
    if (pagerState.currentPage == 0 && !pagerState.isScrollInProgress) {
        pagerState.animateScrollToPage(0, pageOffsetFraction = 0.22f, animationSpec = tween(750, easing = FastOutSlowInEasing))
        // The pause begins only after the slide finishes, since animateScrollToPage suspends until
        // done.
        delay(400)
        pagerState.animateScrollToPage(0, pageOffsetFraction = 0f, animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessMedium))
    }
}
