/*
 * Sets registrieren to false and clears fehler in the same call, so an old error disappears.
 */
package de.lorvoro.neuesleben.ui

import androidx.compose.runtime.MutableState

private class WechselZuAnmeldung(
    private val registrieren: MutableState<Boolean>,
    private val fehler: MutableState<String?>,
) : () -> Unit {
    override fun invoke() { registrieren.value = false; fehler.value = null }
}
