/*
 * Asks the model to set the task's status to "ended", then runs fertig; an ApiFehler instead puts
 * its message into the model's meldung.
 */
package de.lorvoro.neuesleben.ui

import androidx.compose.runtime.MutableState
import de.lorvoro.neuesleben.daten.AufgabeE
import de.lorvoro.neuesleben.netz.ApiFehler

internal suspend fun aufgabeBeendenAktion(
    modell: HauptModell,
    alt: AufgabeE,
    fertig: () -> Unit,
    loeschenFrage: MutableState<Boolean>,
) {
    try {
        modell.aufgabeStatus(alt.id, "ended")
        fertig()
    } catch (e: ApiFehler) {
        modell.meldung.value = e.message
    }
    // Reached after success or after an ApiFehler, so loeschenFrage is cleared in both cases; any
    // other exception skips this.
    loeschenFrage.value = false
}
