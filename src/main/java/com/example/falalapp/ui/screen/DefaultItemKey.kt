/*
 * Maps every item to a null key, whatever the item is.
 */
package com.example.falalapp.ui.screen

object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
