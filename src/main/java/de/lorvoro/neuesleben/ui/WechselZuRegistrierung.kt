/*
 * Sets registrieren to true and clears fehler, so an error from the other mode does not linger.
 */
package de.lorvoro.neuesleben.ui

import androidx.compose.runtime.MutableState

private class WechselZuRegistrierung(
    private val registrieren: MutableState<Boolean>,
    private val fehler: MutableState<String?>,
) : () -> Unit {
    override fun invoke() { registrieren.value = true; fehler.value = null }
}
