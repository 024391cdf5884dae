/*
 * Turns an action code into a readable snackbar message for a due item. Only confirming actions
 * show a long snackbar with an undo button, and tapping it sends "undo" for the same item id to
 * the model.
 */
package de.lorvoro.neuesleben.ui

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import de.lorvoro.neuesleben.daten.FaelligkeitE

/**
 * Rueckmeldung jeder Tun-Aktion - in Worten, nicht als Rohwert, und bei
 * Einnahme, Erledigen, Auslassen und Messen MIT Rueckgaengig.
 */
suspend fun heuteTunAktion(aktion: String, f: FaelligkeitE, snackbar: SnackbarHostState, modell: HauptModell) {
    // "measurement" reuses the "completed" text. Any code not listed here, including unknown ones,
    // reads "Gespeichert."
    val meldung = when (aktion) {
        "taken" -> "Einnahme bestätigt."
        "completed" -> "Erledigt."
        "skipped" -> "Ausgelassen."
        "measurement" -> "Erledigt."
        "snooze" -> "In ${f.snoozeMinutes} Minuten erinnern wir noch einmal – " +
            "die Benachrichtigung anderer verschiebt sich dadurch nicht."
        "undo" -> "Bestätigung zurückgenommen."
        else -> "Gespeichert."
    }
    if (aktion !in setOf("taken", "completed", "skipped", "measurement")) {
        // Alle anderen Aktionen bekommen kein Rueckgaengig.
        snackbar.showSnackbar(meldung)
        return
    }
    val ergebnis = snackbar.showSnackbar(meldung, actionLabel = "Rückgängig", duration = SnackbarDuration.Long)
    // showSnackbar suspends until the snackbar closes. Only a tap on "Rückgängig" yields
    // ActionPerformed; a timeout or swipe leaves the action in place.
    if (ergebnis == SnackbarResult.ActionPerformed) {
        modell.aktion(f.id, "undo")
    }
}
