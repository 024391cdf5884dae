/*
 * Shows a highlighted card when the reminder sound is off or quiet. It joins Lautstaerke.text for
 * the current state with a note that screen and vibration still come. Its button hands ctx to
 * lautstaerkeErhoehen.
 */
package de.lorvoro.neuesleben.ui

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.lorvoro.neuesleben.erinnerung.Lautstaerke

@Composable
internal fun LautstaerkeHinweis(
    cs: ColorScheme,
    laut: Lautstaerke.Stand,
    ctx: Context,
) {
        Karte(hervorgehoben = true) {
            val stand = laut
            // Only Stufe.AUS gives the "aus" heading. Every other level, whatever its value, reads
            // as "leise".
            Text(if (stand.stufe == Lautstaerke.Stufe.AUS) "Erinnerung aus" else "Erinnerung leise",
                color = cs.error, style = MaterialTheme.typography.titleMedium)
            Text(Lautstaerke.text(stand) + " Die Erinnerung folgt der Wecker-Lautstärke des Handys; Bildschirm und Vibration kommen trotzdem.",
                style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(10.dp))
            GrosserKnopf("Lautstärke erhöhen", onClick = { lautstaerkeErhoehen(ctx) })
        }
}
