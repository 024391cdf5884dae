/*
 * Click callback that holds a scope, the model and both states. Each invoke launches
 * ladeFreigabenNachAktion there, returning before the load finishes.
 */
package de.lorvoro.neuesleben.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class LadenAufKlick(
    private val scope: CoroutineScope,
    private val modell: HauptModell,
    private val listeState: MutableState<List<Freigabe>?>,
    private val fehlerState: MutableState<String?>,
) : (() -> Unit) {
    override fun invoke() {
        scope.launch { ladeFreigabenNachAktion(modell, listeState, fehlerState) }
    }
}
