/*
 * Hands its model, list state and error state unchanged straight to aerzteScreenLaden.
 */
package de.lorvoro.neuesleben.ui

import androidx.compose.runtime.MutableState

private suspend fun ladeFreigabenBeimStart(
    modell: HauptModell,
    listeState: MutableState<List<Freigabe>?>,
    fehlerState: MutableState<String?>,
) {
    aerzteScreenLaden(modell, listeState, fehlerState)
}
