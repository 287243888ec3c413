/*
 * Models chat message variants: bot text, user text, category lists and card lists, each with a
 * string id.
 */
package com.example.falalapp.ui.screen

import java.util.UUID

sealed class UiMessage(open val id: String = UUID.randomUUID().toString()) {
    /**
     * Bot is the only variant whose id a caller can supply; the others always get a fresh random
     * UUID.
     */
    data class Bot(
        val text: String,
        val animate: Boolean = false,
        override val id: String = UUID.randomUUID().toString()
    ) : UiMessage(id)
    class User(val text: String) : UiMessage()
    class Categories(val cats: List<Any?>) : UiMessage()
    class Cards(val lugares: List<Any?>) : UiMessage()
}
