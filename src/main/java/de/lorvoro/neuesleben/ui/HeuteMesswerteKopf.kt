/*
 * Draws the heading of the measurements section as a lazy list item: 10 dp of space, the
 * "Messwerte" kicker in the scheme's onSurfaceVariant color, then 6 dp of space.
 */
package de.lorvoro.neuesleben.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class HeuteMesswerteKopf(private val cs: ColorScheme) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Spacer(Modifier.height(10.dp))
        Kicker("Messwerte", farbe = cs.onSurfaceVariant)
        Spacer(Modifier.height(6.dp))
    }
}
