/*
 * Saves a task through the model, then posts a confirmation to meldung and runs fertig. An
 * ApiFehler is shown in fehler instead, with a fixed text when its code is "netz".
 */
package de.lorvoro.neuesleben.ui

import androidx.compose.runtime.MutableState
import de.lorvoro.neuesleben.daten.AufgabeE
import de.lorvoro.neuesleben.netz.ApiFehler
import org.json.JSONObject

internal suspend fun aufgabeSpeichernAktion(
    modell: HauptModell,
    alt: AufgabeE?,
    json: JSONObject,
    fertig: () -> Unit,
    fehler: MutableState<String?>,
    laeuft: MutableState<Boolean>,
) {
    try {
        // When alt is null, the id passed on is null.
        modell.aufgabeSpeichern(alt?.id, json)
        modell.meldung.value = "Gespeichert – Erinnerungen sind eingeplant."
        fertig()
    } catch (e: ApiFehler) {
        fehler.value =
            if (e.fehlercode == "netz") {
                "Zum Anlegen oder Ändern von Aufgaben braucht die App Internet."
            } else {
                e.message
            }
    }
    // Cleared after success or after an ApiFehler; any other exception leaves laeuft true.
    laeuft.value = false
}
