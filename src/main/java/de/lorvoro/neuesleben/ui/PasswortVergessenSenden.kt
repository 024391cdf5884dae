package de.lorvoro.neuesleben.ui

import androidx.compose.runtime.MutableState

/** Passwort-vergessen-Mail anfordern. */
private suspend fun passwortVergessenSenden(
    modell: HauptModell, email: MutableState<String>,
    hinweis: MutableState<String>, fehler: MutableState<String?>,
) {
    try { modell.passwortVergessen(email.value)
        hinweis.value = "Falls ein Konto existiert, haben wir eine E-Mail zum Zurücksetzen geschickt." }
    catch (e: Exception) { fehler.value = e.message }
}
