/*
 * Turns a per-item key function into a lookup by list index.
 */
package de.lorvoro.neuesleben.ui

import de.lorvoro.neuesleben.daten.FaelligkeitE

class HeuteItemsKey(private val key: (FaelligkeitE) -> Any?, private val items: List<FaelligkeitE>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        key.invoke(items[index])
}
