/*
 * Shows ArztWartetKarte with the count; pressing check sets modell.sprungAerzte to true.
 */
package de.lorvoro.neuesleben.ui

import androidx.compose.runtime.Composable

@Composable
internal fun AerzteHinweis(
    aerzteWarten: Int,
    modell: HauptModell,
) {
        ArztWartetKarte(aerzteWarten, onPruefen = { modell.sprungAerzte.value = true })
}
