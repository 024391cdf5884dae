/*
 * Emits a small heading: the Kicker with fixed text and the scheme's onSurfaceVariant colour, with
 * 10 dp of space above and 6 dp below.
 */
package de.lorvoro.neuesleben.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun WerteKopf(
    cs: ColorScheme,
) {
        Spacer(Modifier.height(10.dp))
        Kicker("Heute eingetragen", farbe = cs.onSurfaceVariant)
        Spacer(Modifier.height(6.dp))
}
