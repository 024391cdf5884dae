/*
 * Only sets offen to false; no date is reported to anyone.
 */
package de.lorvoro.neuesleben.ui

import androidx.compose.runtime.MutableState

internal class DatumSchliessen(
    private val offen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        offen.value = false
    }
}
