package de.lorvoro.neuesleben.ui

import androidx.compose.runtime.MutableState
import de.lorvoro.neuesleben.netz.ApiFehler

/** Anmelden bzw. Registrieren. */
private suspend fun anmeldenOderRegistrieren(
    modell: HauptModell, registrieren: MutableState<Boolean>,
    email: MutableState<String>, pw: MutableState<String>, name: MutableState<String>,
    hinweis: MutableState<String>, merken: MutableState<Boolean>,
    fehler: MutableState<String?>, unbestaetigt: MutableState<Boolean>,
    laeuft: MutableState<Boolean>,
) {
    try {
        if (registrieren.value) {
            // Registrieren -> per E-Mail bestaetigen; danach Anmelden
            modell.registrieren(email.value, pw.value, name.value)
            hinweis.value = "Fast geschafft: Wir haben Ihnen eine E-Mail geschickt. " +
                "Bitte öffnen Sie den Link darin – danach können Sie sich hier anmelden."
            registrieren.value = false
        } else {
            modell.anmelden(email.value, pw.value)
            modell.einst.gemerkteEmail = email.value
            modell.einst.gemerktesPasswort = if (merken.value) pw.value else null
        }
    } catch (fehlerE: ApiFehler) {
        fehler.value = fehlerE.message
        unbestaetigt.value = (fehlerE.fehlercode == "email_not_verified")
    } catch (e: Exception) {
        fehler.value = "Unerwarteter Fehler: ${e.message}"
    }
    laeuft.value = false
}
