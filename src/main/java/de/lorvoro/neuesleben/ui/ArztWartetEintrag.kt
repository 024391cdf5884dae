package de.lorvoro.neuesleben.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ArztWartetEintrag(
    private val aerzteWarten: MutableState<Int>,
    private val modell: HauptModell,
) {
    @Composable operator fun LazyItemScope.invoke() {
        val anzahl = aerzteWarten.value
        ArztWartetKarte(anzahl, onClick = { modell.sprungAerzte.value = true })
    }
}
