/*
 * Lays out one full-width row of three equal buttons for blood pressure, weight and blood sugar.
 * Each click handler comes from passing the messDialog callback to its HeuteMessDialog function.
 * Each handler sits in remember, so recomposition reuses the handler instead of building a new
 * one. The buttons appear left to right in call order.
 */
package de.lorvoro.neuesleben.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Lazy-list item content.
 */
@Composable
internal fun MessungKnopf(
    messDialog: (String) -> Unit,
) {
        // Three weight(1f) buttons split the width left after two 10dp gaps equally: 340dp gives
        // about 106.7dp each.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The label is display text only; which dialog opens depends entirely on what
            // HeuteMessDialogBlutdruck does with messDialog.
            GrosserKnopf(
                "Blutdruck",
                modifier = Modifier.weight(1f),
                onClick = remember { HeuteMessDialogBlutdruck(messDialog) },
            )
            GrosserKnopf(
                "Gewicht",
                modifier = Modifier.weight(1f),
                onClick = remember { HeuteMessDialogGewicht(messDialog) },
            )
            GrosserKnopf(
                "Blutzucker",
                modifier = Modifier.weight(1f),
                onClick = remember { HeuteMessDialogGlukose(messDialog) },
            )
        }
}
