package com.example.falalapp.ui.screen

import com.example.falalapp.util.SoundManager
import kotlinx.coroutines.CoroutineScope

/** Suena "guardado" desde una corrutina. */
internal suspend fun CoroutineScope.playSaveSound() {
    SoundManager.save()
}
