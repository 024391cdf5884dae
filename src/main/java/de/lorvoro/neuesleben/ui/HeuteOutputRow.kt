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
 * Two buttons, so each weight(1f) takes half the width left after the single 10dp gap.
 */
internal class HeuteOutputRow(
    private val messDialog: MutableState<String?>,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            GrosserKnopf(
                "Ausscheidung",
                modifier = Modifier.weight(1f),
                icon = true,
                pfeil = true,
                onClick = remember { { messDialog.value = "urine_output" } },
            )
            GrosserKnopf(
                "Temperatur",
                modifier = Modifier.weight(1f),
                icon = true,
                pfeil = true,
                onClick = remember { { messDialog.value = "temperature" } },
            )
        }
    }
}
