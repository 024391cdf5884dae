package de.lorvoro.neuesleben.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Lazy-list item content; the scope argument is never read.
 */
internal class HeuteButtonRow(
    private val messDialog: MutableState<String?>,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Three weight(1f) buttons split the width left after two 10dp gaps equally: 340dp gives
        // about 106.7dp each.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            GrosserKnopf(
                "Blutdruck",
                modifier = Modifier.weight(1f),
                icon = true,
                pfeil = true,
                onClick = remember { BlutdruckAction(messDialog) },
            )
            GrosserKnopf(
                "Gewicht",
                modifier = Modifier.weight(1f),
                icon = true,
                pfeil = true,
                onClick = remember { GewichtAction(messDialog) },
            )
            GrosserKnopf(
                "Blutzucker",
                modifier = Modifier.weight(1f),
                icon = true,
                pfeil = true,
                onClick = remember { BlutzuckerAction(messDialog) },
            )
        }
    }
}
