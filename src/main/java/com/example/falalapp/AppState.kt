package com.example.falalapp

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlin.jvm.Volatile

/**
 * Estado global liviano de la app (singleton en memoria).
 * - Exponer el lugar del chat que el usuario tiene ABIERTO (para no notificar mientras chatea).
 * - Emitir los mensajes nuevos (lugarId) a quien escuche [incomingChat].
 */
object AppState {
    // Para saber si estás dentro de Información/Chat (si lo seteás al abrir y null al cerrar)
    @Volatile
    var activeChatLugarId: String? = null  // si es null, significa que no estás en el chat

    // BUS DE EVENTOS: cuando llega un mensaje nuevo de un lugar (lugarId)
    private val _incomingChat = MutableSharedFlow<String>(
        replay = 0,
        extraBufferCapacity = 8
    )
    val incomingChat: SharedFlow<String> = _incomingChat.asSharedFlow()

    /**
     * Never suspends, so it can be called from the push thread. With no collector the id is
     * dropped, and with eight emissions already buffered tryEmit returns false and this one is
     * lost.
     */
    fun notificarNuevoMensaje(lugarId: String) {
        // Se usa desde FcmService cuando LLEGA un push
        _incomingChat.tryEmit(lugarId)
    }
}
