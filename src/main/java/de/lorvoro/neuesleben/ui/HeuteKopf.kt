/*
 * Builds the top list item for today: a header column on the left and a status column on the
 * right. The warm flag changes both sides. When it is set, the title becomes a greeting and the
 * done count appears as a sentence under it; otherwise the title is the plain "Heute" and the
 * count sits in a pill on the right. The refresh button hands syncing to modell.synchronisieren(),
 * and laeuft and fehler reflect that sync state.
 */
package de.lorvoro.neuesleben.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.ZoneId

// Erster Eintrag im LazyColumn: Kopfzeile links, „von N“- und Aktualisieren-Pille rechts.
@Composable
internal fun LazyItemScope.HeuteKopf(
    zone: String,
    warm: Boolean,
    vorname: String,
    gesamtHeute: Int,
    geschafft: Int,
    cs: ColorScheme,
    ort: ZoneId,
    laeuft: Boolean,
    modell: HauptModell,
    fehler: String?,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Kicker(Texte.heuteLang(zone))
            // The date line is shown only when Ortszeit.datum returns a value for this zone and
            // ort; on null nothing takes its place.
            Ortszeit.datum(zone, ort)?.let { HierText(it) }
            // A blank vorname leaves out the comma part, so the greeting is followed directly by
            // the period.
            Text(
                text = if (!warm) "Heute" else
                    Texte.gruss(ort) + (if (vorname.isNotBlank()) ", $vorname" else "") + ".",
                style = MaterialTheme.typography.headlineMedium,
            )
            // This sentence and the pill below depend on opposite values of warm, so the count is
            // shown at most once. When gesamtHeute is zero, neither of them appears.
            if (warm && gesamtHeute > 0)
                Text(
                    "$geschafft von $gesamtHeute Einnahmen sind erledigt.",
                    color = cs.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyLarge,
                )
        }
        // Fortschritt + Aktualisieren
        Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(6.dp)) {
            if (!warm && gesamtHeute > 0)
                StatusPille("$geschafft von $gesamtHeute", cs.primaryContainer, cs.onPrimaryContainer)
            // While laeuft is true the spinner replaces the button, so no new sync can be started
            // from here until it ends.
            if (laeuft)
                CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 3.dp)
            else
                IconButton(onClick = { modell.synchronisieren() }, modifier = Modifier.size(36.dp)) {
                    Icon(Icons.Filled.Refresh, "Aktualisieren", tint = cs.onSurfaceVariant)
                }
        }
    }
    // Bei einem Server-Fehler ein fester Hinweis statt des Fehlertexts.
    fehler?.let {
        Text(
            "Keine Verbindung zum Server – Erinnerungen laufen " +
                "trotzdem, Bestätigungen werden nachgetragen.",
            color = cs.tertiary,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(top = 6.dp),
        )
    }
    // The bottom gap always follows, whether or not the server hint was shown.
    Spacer(Modifier.height(14.dp))
}
