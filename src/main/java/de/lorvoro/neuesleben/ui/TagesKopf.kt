/*
 * Shows the fixed "Heute" label in the onSurfaceVariant color, with 10 dp of space before it and 8
 * dp after, so it sits closer to the content below.
 */
package de.lorvoro.neuesleben.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Abstand, dann das kleine „Heute“-Label.
@Composable
internal fun LazyItemScope.TagesKopf(
    cs: ColorScheme,
) {
    Spacer(Modifier.height(10.dp))
    Kicker("Heute", farbe = cs.onSurfaceVariant)
    Spacer(Modifier.height(8.dp))
}
