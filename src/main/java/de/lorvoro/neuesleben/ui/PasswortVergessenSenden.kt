/*
 * Requests a password-reset mail through HauptModell. The success hint reads the same whether or
 * not an account exists, and any Exception's message goes to fehler.
 */
package de.lorvoro.neuesleben.ui

/** Passwort-vergessen-Mail anfordern. */
suspend fun passwortVergessen(
    modell: HauptModell, email: String,
    hinweis: (String) -> Unit, fehler: (String?) -> Unit,
) {
    try { modell.passwortVergessen(email)
        hinweis("Falls ein Konto existiert, haben wir eine E-Mail zum Zurücksetzen geschickt.") }
    catch (e: Exception) { fehler(e.message) }
}
