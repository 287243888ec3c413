/*
 * Key function that returns null for every item, whatever it is.
 */
package com.example.falalapp.ui.screen

object LazyItemsNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
