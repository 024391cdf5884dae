package de.lorvoro.neuesleben.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import de.lorvoro.neuesleben.netz.ApiFehler
import org.json.JSONObject

/**
 * Speichert einen eigenen Messwert. Nach dem Speichern sofort nachladen,
 * damit der Nachweis unter dem Knopf steht.
 */
suspend fun heuteSpeichernAktion(
    modell: HauptModell, json: JSONObject, typ: String,
    snackbar: SnackbarHostState,
    heuteWerte: MutableState<List<JSONObject>?>, heuteWerteFehler: MutableState<Boolean>,
) {
    try {
        // put changes the caller's JSONObject itself, so it keeps the type key even when saving
        // fails.
        modell.messwert(json.put("type", typ))
        // Reloading runs before the message, so the list already shows the new value while the
        // snackbar is up.
        heuteWerteLaden(modell, heuteWerte, heuteWerteFehler)
        snackbar.showSnackbar("${Texte.typ(typ)} gespeichert. Das lässt sich 60 Minuten lang zurücknehmen.")
    } catch (fehler: ApiFehler) {
        snackbar.showSnackbar(fehler.message ?: "Nicht gespeichert.")
    }
}
