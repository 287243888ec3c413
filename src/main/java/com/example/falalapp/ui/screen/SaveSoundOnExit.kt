package com.example.falalapp.ui.screen

import com.example.falalapp.util.SoundManager
import kotlinx.coroutines.CoroutineScope

/** Guarda el estado de SoundManager desde una corrutina. */
private suspend fun CoroutineScope.saveSoundOnExit() {
    // Persists SoundManager state; callable only from a coroutine within this file.
    SoundManager.save()
}
