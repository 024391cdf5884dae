/*
 * Maps a contact to its name, returned as a CharSequence.
 */
package de.lorvoro.neuesleben.ui

import de.lorvoro.neuesleben.daten.KontaktE

private object MehrKontaktNamen : (KontaktE) -> CharSequence {
    override fun invoke(kontakt: KontaktE): CharSequence {
        return kontakt.name
    }
}
