/*
 * Hands its model, list state and error state unchanged straight to aerzteScreenLaden;
 * LadenAufKlick calls it.
 */
package de.lorvoro.neuesleben.ui

import androidx.compose.runtime.MutableState

internal suspend fun ladeFreigabenNachAktion(
    modell: HauptModell,
    listeState: MutableState<List<Freigabe>?>,
    fehlerState: MutableState<String?>,
) {
    aerzteScreenLaden(modell, listeState, fehlerState)
}
