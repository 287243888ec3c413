package com.example.falalapp.ui.screen

/**
 * Lambda para contentType de LazyList. Recibe el índice y devuelve el tipo del ítem
 * en esa posición.
 */
class ContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Index must lie within items, or items[index] throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
