/*
 * Callback that inverts pwSichtbar on each call, so two calls restore it.
 */
package de.lorvoro.neuesleben.ui

import androidx.compose.runtime.MutableState

private class PwSichtbarUmschalten(
    private val pwSichtbar: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { pwSichtbar.value = !pwSichtbar.value }
}
