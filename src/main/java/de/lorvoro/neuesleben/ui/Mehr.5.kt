package de.lorvoro.neuesleben.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/**
 * Emits its items straight into the caller's layout, without a wrapping container.
 */
@Composable
fun SignalWahl(
    signal: String, vollbildOk: Boolean,
    onErlauben: () -> Unit = {}, onWahl: (String) -> Unit
) {
    val colorScheme = MaterialTheme.colorScheme
    Text("Signal der Erinnerung", style = MaterialTheme.typography.titleMedium)
    Column(Modifier.selectableGroup()) {
        // These keys are the values passed to onWahl. If signal matches none of them, no button is
        // selected.
        listOf("ton", "vibration", "bildschirm").forEach { wahl ->
            val aktiv = signal == wahl
            Row(
                Modifier.fillMaxWidth().heightIn(min = 52.dp).selectable(aktiv, role = Role.RadioButton) { onWahl(wahl) },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // onClick is null so the whole row, via selectable, is the only click target and a
                // single radio control for accessibility.
                RadioButton(selected = aktiv, onClick = null)
                Column(Modifier.weight(1f).padding(vertical = 4.dp)) {
                    Text(signalName(wahl), style = MaterialTheme.typography.bodyLarge)
                    Text(signalErklaerung(wahl), style = MaterialTheme.typography.bodyMedium, color = colorScheme.onSurfaceVariant)
                }
            }
        }
    }

    // Ohne Ton braucht die Erinnerung die Vollbild-Erlaubnis, sonst bleibt nur ein stummer Eintrag
    if (signal != "ton" && !vollbildOk) {
        Surface(
            Modifier.fillMaxWidth().padding(top = 4.dp),
            shape = MaterialTheme.shapes.medium,
            color = colorScheme.tertiaryContainer,
            contentColor = colorScheme.onTertiaryContainer
        ) {
            Column(Modifier.padding(14.dp)) {
                Text("Vollbild-Erinnerung ist nicht erlaubt", style = MaterialTheme.typography.titleMedium)
                Text("Ohne Ton bleibt davon nichts übrig: Der Bildschirm geht nicht an, es kommt nur ein stummer Eintrag in der Leiste.", style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(8.dp))
                // onErlauben defaults to a no-op, so the button does nothing unless the caller
                // passes a handler.
                GrosserKnopf("Jetzt erlauben", primaer = true, onClick = onErlauben)
            }
        }
    }
}
