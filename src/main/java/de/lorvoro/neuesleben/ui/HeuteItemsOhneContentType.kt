package de.lorvoro.neuesleben.ui

// Default content type for list items: none.
object HeuteItemsOhneContentType : (Any?) -> Any? {
    /**
     * Ignores its argument, so every item gets the same null.
     */
    override fun invoke(item: Any?): Any? = null
}
