/*
 * Shows the message for when nothing is due and, if a next item is given, a line naming its task,
 * date and time.
 */
package de.lorvoro.neuesleben.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.lorvoro.neuesleben.daten.FaelligkeitE

import java.time.ZoneId

@Composable
fun NichtsFaelligKarteInhalt(
    naechste: FaelligkeitE?,
    zone: String,
    cs: ColorScheme,
    ort: ZoneId,
) {
        Text(
            "Im Moment ist nichts fällig.",
            style = MaterialTheme.typography.titleMedium,
        )
        // A null naechste leaves only the message.
        naechste?.let { n ->
            Spacer(Modifier.height(6.dp))
            // The date comes from scheduledAt formatted for zone, while the hour is the item's own
            // localTime. The ortszeit text is appended directly after "Uhr", before the final full
            // stop.
            val ortszeit = Ortszeit.klammer(n.scheduledAt, n.timezone, ort)
            Text(
                "Nächste Erinnerung: ${n.taskName} am ${Texte.datum(n.scheduledAt, zone)} " +
                    "um ${n.localTime} Uhr$ortszeit.",
                style = MaterialTheme.typography.bodyMedium,
                color = cs.onSurfaceVariant,
            )
        }
}
