package de.lorvoro.neuesleben.ui

import androidx.compose.runtime.Composable

@Composable
internal fun AerzteHinweis(
    aerzteWarten: Int,
    modell: HauptModell,
) {
        val anzahl = aerzteWarten
        ArztWartetKarte(anzahl, onPruefen = { modell.sprungAerzte.value = true })
}
