/*
 * Hides the logout question by setting the shared flag to false, without logging out.
 */
package de.lorvoro.neuesleben.ui

import androidx.compose.runtime.MutableState

private class MehrAbmeldenFrageSchliessen(
    private val abmeldenFrage: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        abmeldenFrage.value = false
    }
}
