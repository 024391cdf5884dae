/*
 * Sort key that returns an entry's time string, so "09:30" sorts before "10:00".
 */
package de.lorvoro.neuesleben.ui

internal object ZeitSchluessel : (Eintrag) -> Comparable<*> {
    override fun invoke(eintrag: Eintrag): Comparable<*> = eintrag.zeit
}
