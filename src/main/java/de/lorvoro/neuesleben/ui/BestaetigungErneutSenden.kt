/*
 * Requests a new confirmation mail through HauptModell. Success shows a neutral hint, and any
 * Exception passes its message to fehler.
 */
package de.lorvoro.neuesleben.ui

/** Bestaetigungs-Mail erneut senden. */
suspend fun bestaetigungSenden(
    modell: HauptModell, email: String,
    hinweis: (String) -> Unit, fehler: (String?) -> Unit,
) {
    try { modell.bestaetigungErneut(email)
        hinweis("Falls das Konto existiert, ist eine neue E-Mail unterwegs.") }
    catch (e: Exception) { fehler(e.message) }
}
