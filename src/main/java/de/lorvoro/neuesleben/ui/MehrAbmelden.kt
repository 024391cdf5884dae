/*
 * Hides the logout question first, then asks the model to log out.
 */
package de.lorvoro.neuesleben.ui

import androidx.compose.runtime.MutableState

private class MehrAbmelden(
    private val modell: HauptModell,
    private val abmeldenFrage: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        abmeldenFrage.value = false
        modell.abmelden()
    }
}
