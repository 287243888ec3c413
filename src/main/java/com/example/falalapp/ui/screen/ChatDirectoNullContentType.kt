package com.example.falalapp.ui.screen

// Default content type of the message list items: none.
object ChatDirectoNullContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so no item gets a content type.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
