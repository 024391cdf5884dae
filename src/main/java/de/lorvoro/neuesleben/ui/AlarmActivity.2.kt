package de.lorvoro.neuesleben.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Reine, androidfreie Entscheidung (testbar): soll der Name des Alarms
 * hinter "Erinnerung" verdeckt bleiben? Ja, wenn das Gerät gesperrt ist UND die
 * Privatstufe den Namen im Sperrbildschirm nicht erlaubt.
 */
fun namenVerdecken(gesperrt: Boolean, privacyLevel: String): Boolean =
    gesperrt && privacyLevel != "name_on_lockscreen"

/**
 * Verwischt bis bewusst freigegeben: vor der Freigabe per Knopfdruck bleibt nur
 * die Zeit sichtbar; nach der Freigabe erscheinen Name und Anweisung.
 */
@Composable
fun AlarmKopf(
    name: String,
    anweisung: String,
    zeit: String,
    verdeckt: Boolean,
    aufdecken: () -> Unit,
) {
    // While hidden, name and instruction are never composed; only the time stays visible.
    if (verdeckt) {
        Text("Erinnerung", style = MaterialTheme.typography.headlineLarge, textAlign = TextAlign.Center)
        Text(zeit, style = MaterialTheme.typography.bodyLarge, textAlign = TextAlign.Center)
        Spacer(Modifier.height(12.dp))
        // The flag is not changed here, so the caller must set verdeckt to false in aufdecken.
        GrosserKnopf("Name anzeigen", hervorgehoben = true, nachUntenHin = true, onClick = aufdecken)
    } else {
        Text(name, style = MaterialTheme.typography.headlineLarge, textAlign = TextAlign.Center)
        // Blank parts are dropped so no stray separator remains: an empty instruction with "08:00"
        // shows just "08:00".
        Text(
            listOf(anweisung, zeit).filter { it.isNotBlank() }.joinToString(" · "),
            style = MaterialTheme.typography.bodyLarge,
            textAlign = TextAlign.Center,
        )
    }
}
