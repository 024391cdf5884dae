/*
 * Lays out a row of two equal buttons. Each button opens the measurement dialog by calling
 * messDialog with a fixed type key, "urine_output" or "temperature".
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
 * Two buttons, so each weight(1f) takes half the width left after the single 10dp gap.
 */
@Composable
internal fun MessungLeiste(
    messDialog: (String) -> Unit,
) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The label and the key passed to messDialog are paired only here, so renaming one
            // without the other opens the wrong dialog.
            GrosserKnopf(
                "Ausscheidung",
                modifier = Modifier.weight(1f),
                onClick = remember { { messDialog("urine_output") } },
            )
            GrosserKnopf(
                "Temperatur",
                modifier = Modifier.weight(1f),
                onClick = remember { { messDialog("temperature") } },
            )
        }
}
