/*
 * Content-type function that returns null for every item.
 */
package com.example.falalapp.ui.screen

internal object ComunidadesContentTypeDefault : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
