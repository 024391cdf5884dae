/*
 * Draws one fixed explanation paragraph in medium body type, coloured with the scheme's
 * onSurfaceVariant.
 */
package de.lorvoro.neuesleben.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class TreueErklaerungText(private val cs: ColorScheme) {
    @Composable
    fun invoke(column: ColumnScope) {
        // The German text states the rules: a star means under 45 minutes of deviation, five star
        // days in a row earn the trophy, and days without a planned intake are skipped.
        Text(
            "Ein Stern steht für weniger als 45 Minuten Abweichung. 5 Sterntage in Folge geben den Pokal. Tage ohne geplante Einnahme werden übersprungen.",
            style = MaterialTheme.typography.bodyMedium, color = cs.onSurfaceVariant
        )
    }
}
