/*
 * Sends one invitation: the form states are read into a JSON body and passed to
 * modell.arztEinladen. A success message goes to modell.meldung and onFertig runs, while an
 * ApiFehler is shown through fehlerState.
 */
package de.lorvoro.neuesleben.ui

import androidx.compose.runtime.MutableState
import de.lorvoro.neuesleben.netz.ApiFehler
import org.json.JSONObject

private suspend fun einladungSenden(
    modell: HauptModell,
    adresse: String,
    onFertig: () -> Unit,
    nameState: MutableState<String>,
    angabeState: MutableState<String>,
    messwerteState: MutableState<Boolean>,
    fehlerState: MutableState<String?>,
    laeuftState: MutableState<Boolean>,
) {
    try {
        val body = JSONObject()
            .put("email", adresse)
            .put("name", nameState.value.trim())
            .put("angabe", angabeState.value.trim())
            .put("messwerte", messwerteState.value)
            .put("einwilligung", true)
        val antwort = modell.arztEinladen(body)
        // org.json's optString gives an empty string for a missing key, so the fixed text fills
        // in.
        modell.meldung.value = antwort.optString("message").ifBlank { "Einladung verschickt." }
        onFertig()
    } catch (e: ApiFehler) {
        fehlerState.value = if (e.fehlercode == "netz") {
            "Zum Einladen braucht die App Internet."
        } else {
            e.message
        }
    }
    // Reached after success or a caught ApiFehler, so the running flag resets in both cases.
    laeuftState.value = false
}
