/*
 * Sort key that returns an entry's task name.
 */
package de.lorvoro.neuesleben.ui

internal object NameSchluessel : (Eintrag) -> Comparable<*> {
    override fun invoke(eintrag: Eintrag): Comparable<*> = eintrag.aufgabe.name
}
