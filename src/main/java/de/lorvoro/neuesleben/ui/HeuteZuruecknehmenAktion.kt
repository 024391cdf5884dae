package de.lorvoro.neuesleben.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import de.lorvoro.neuesleben.netz.ApiFehler
import org.json.JSONObject

/** Nimmt einen Messwert zurück und lädt die heutigen Werte danach neu. */
suspend fun heuteZuruecknehmenAktion(
    modell: HauptModell, w: JSONObject, snackbar: SnackbarHostState,
    heuteWerte: MutableState<List<JSONObject>?>, heuteWerteFehler: MutableState<Boolean>,
) {
    try {
        // optLong gives 0 when "id" is missing or not a number, so such a value is sent with id 0.
        modell.messwertZuruecknehmen(w.optLong("id"))
        // Only ApiFehler is caught; any other exception skips the reload and the message.
        heuteWerteLaden(modell, heuteWerte, heuteWerteFehler)
        snackbar.showSnackbar("Messwert zurückgenommen.")
    } catch (fehler: ApiFehler) {
        // Auch im Fehlerfall neu laden, bevor der Fehler gemeldet wird.
        heuteWerteLaden(modell, heuteWerte, heuteWerteFehler)
        snackbar.showSnackbar(fehler.message ?: "Nicht zurückgenommen.")
    }
}
