/*
 * Plays the swipe sound, then suspends while the pager animates to page 0.
 */
package com.example.falalapp.ui.screen

import androidx.compose.foundation.pager.PagerState
import com.example.falalapp.util.SoundManager

internal suspend fun swipeToFirstPage(pagerState: PagerState) {
    SoundManager.swipe()
    pagerState.animateScrollToPage(0)
}
