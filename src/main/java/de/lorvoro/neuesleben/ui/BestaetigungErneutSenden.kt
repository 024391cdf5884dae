package de.lorvoro.neuesleben.ui

import androidx.compose.runtime.MutableState

/** Bestaetigungs-Mail erneut senden. */
private suspend fun bestaetigungErneutSenden(
    modell: HauptModell, email: MutableState<String>,
    hinweis: MutableState<String>, fehler: MutableState<String?>,
) {
    try { modell.bestaetigungErneut(email.value)
        hinweis.value = "Falls das Konto existiert, ist eine neue E-Mail unterwegs." }
    catch (e: Exception) { fehler.value = e.message }
}
