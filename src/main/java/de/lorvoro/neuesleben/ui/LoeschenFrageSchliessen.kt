/*
 * Only sets loeschenFrage to false, for places that expect a no-argument function.
 */
package de.lorvoro.neuesleben.ui

import androidx.compose.runtime.MutableState

internal class LoeschenFrageSchliessen(
    private val loeschenFrage: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        loeschenFrage.value = false
    }
}
