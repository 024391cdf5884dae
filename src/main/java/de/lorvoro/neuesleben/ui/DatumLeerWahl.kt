/*
 * Reports an empty string to onWahl first, then sets offen to false.
 */
package de.lorvoro.neuesleben.ui

import androidx.compose.runtime.MutableState

internal class DatumLeerWahl(
    private val onWahl: (String) -> Unit,
    private val offen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        onWahl("")
        offen.value = false
    }
}
