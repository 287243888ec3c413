package com.example.falalapp.ui.screen

/** Maps an item index to the content type of the item at that index. */
class LazyItemsTypeMapper(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when index is outside items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
