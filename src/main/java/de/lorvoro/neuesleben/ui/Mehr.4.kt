package de.lorvoro.neuesleben.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

private val kategorien = listOf("Immer gültig", "Arbeiten", "Lernen", "Pflichten & Reinigung", "Meditationen", "Maßnahmen", "Verhalten", "Mantra")
private val zeitModi = listOf("Frei (heute)", "Swami-Regel", "Mehr als anfangs")
/**
 * Typed as read-only StateFlow, so this shared flow always holds the empty list.
 */
private val leereListe: StateFlow<List<Massnahme>> = MutableStateFlow(emptyList())

@Composable
private fun Schalter(text: String, an: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the label all leftover width, so the switch stays at the right edge
        // however long the text is.
        Text(text, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
        // The switch only shows what "an" says; it moves only if the caller updates that value in
        // onChange.
        Switch(checked = an, onCheckedChange = onChange)
    }
}

@Composable
private fun ModusKnopf(text: String, aktiv: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // At least 48dp tall, so short labels still give a finger-sized touch target.
    Surface(
        modifier = modifier.heightIn(min = 48.dp),
        onClick = onClick,
        shape = MaterialTheme.shapes.medium,
        color = if (aktiv) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant,
        contentColor = if (aktiv) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface,
    ) {
        Box(contentAlignment = Alignment.Center) {
            Text(text, style = MaterialTheme.typography.labelLarge)
        }
    }
}
