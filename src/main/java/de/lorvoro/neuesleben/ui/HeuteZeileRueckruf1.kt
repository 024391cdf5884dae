/*
 * Singleton function object: invoking it with any FaelligkeitE returns Unit, changing nothing.
 */
package de.lorvoro.neuesleben.ui

import de.lorvoro.neuesleben.daten.FaelligkeitE

/** Standard-Rückruf, der nichts tut. */
object HeuteZeileRueckruf1 : (FaelligkeitE) -> Unit {
    override fun invoke(verschoben: FaelligkeitE) = Unit
}
