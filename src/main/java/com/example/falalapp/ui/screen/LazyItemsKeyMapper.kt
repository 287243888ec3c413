package com.example.falalapp.ui.screen

/** Maps an item index to the key of the item at that index. */
class LazyItemsKeyMapper(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when index is outside items.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
