/*
 * Runs one sign-in or sign-up attempt through HauptModell and reports the outcome only through the
 * passed callbacks. Success or any caught Exception ends with laeuft(false).
 */
package de.lorvoro.neuesleben.ui

import de.lorvoro.neuesleben.netz.ApiFehler

/** Anmelden bzw. Registrieren. */
suspend fun anmeldenAktion(
    modell: HauptModell, registrieren: Boolean, registrierenSetzen: (Boolean) -> Unit,
    email: String, pw: String, name: String,
    hinweis: (String) -> Unit, merken: Boolean,
    fehler: (String?) -> Unit, unbestaetigt: (Boolean) -> Unit,
    laeuft: (Boolean) -> Unit,
) {
    try {
        if (registrieren) {
            // Registrieren -> per E-Mail bestaetigen; danach Anmelden
            modell.registrieren(email, pw, name)
            hinweis("Fast geschafft: Wir haben Ihnen eine E-Mail geschickt. " +
                "Bitte öffnen Sie den Link darin – danach können Sie sich hier anmelden.")
            registrierenSetzen(false)
        } else {
            modell.anmelden(email, pw)
            modell.einst.gemerkteEmail = email
            // The password is kept only when merken is set; otherwise null overwrites it.
            modell.einst.gemerktesPasswort = if (merken) pw else null
        }
    } catch (fehlerE: ApiFehler) {
        fehler(fehlerE.message)
        // unbestaetigt is true only for error code email_not_verified and false for any other API
        // error.
        unbestaetigt(fehlerE.fehlercode == "email_not_verified")
    } catch (e: Exception) {
        fehler("Unerwarteter Fehler: ${e.message}")
    }
    laeuft(false)
}
