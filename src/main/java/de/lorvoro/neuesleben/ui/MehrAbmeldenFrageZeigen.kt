/*
 * Shows the logout question by setting the shared flag to true.
 */
package de.lorvoro.neuesleben.ui

import androidx.compose.runtime.MutableState

private class MehrAbmeldenFrageZeigen(
    private val abmeldenFrage: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        abmeldenFrage.value = true
    }
}
