/*
 * Plays the swipe sound, then suspends while the pager animates to page 1.
 */
package com.example.falalapp.ui.screen

import androidx.compose.foundation.pager.PagerState
import com.example.falalapp.util.SoundManager

internal suspend fun swipeToSecondPage(pagerState: PagerState) {
    SoundManager.swipe()
    pagerState.animateScrollToPage(1)
}
