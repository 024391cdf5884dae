/*
 * Sets the task's status to ziel through the model and runs fertig; an ApiFehler puts its message
 * into fehler instead.
 */
package de.lorvoro.neuesleben.ui

import androidx.compose.runtime.MutableState
import de.lorvoro.neuesleben.daten.AufgabeE
import de.lorvoro.neuesleben.netz.ApiFehler

internal suspend fun aufgabeStatusAktion(
    modell: HauptModell,
    alt: AufgabeE,
    ziel: String,
    fertig: () -> Unit,
    fehler: MutableState<String?>,
) {
    try {
        modell.aufgabeStatus(alt.id, ziel)
        fertig()
    } catch (e: ApiFehler) {
        // fehler is never cleared on success, and no flag is reset here.
        fehler.value = e.message
    }
}
