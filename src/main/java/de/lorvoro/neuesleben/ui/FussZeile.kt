/*
 * Draws the plan footer: a 12 dp gap, then a card that is not highlighted. The card holds a fixed
 * note saying others are notified after each task's set wait time, and that moving a task in the
 * app does not change this.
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

@Composable
internal fun FussZeile(
    cs: ColorScheme,
) {
        Spacer(Modifier.height(12.dp))
        Karte(hervorgehoben = false) {
            // The colour comes from the passed scheme rather than from MaterialTheme.
            Text(
                text = "Benachrichtigung anderer: nach der je Aufgabe eingestellten Wartezeit – Verschieben in der App ändert daran nichts.",
                color = cs.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
}
