/*
 * Adapts a per-item content-type function into a lookup by list index.
 */
package de.lorvoro.neuesleben.ui

import de.lorvoro.neuesleben.daten.FaelligkeitE

class HeuteItemsContentType(private val contentType: (FaelligkeitE) -> Any?, private val items: List<FaelligkeitE>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType.invoke(items[index])
}
