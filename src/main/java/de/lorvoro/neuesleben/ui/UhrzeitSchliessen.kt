package de.lorvoro.neuesleben.ui

import androidx.compose.runtime.MutableState

/** Schliessen laesst die Zeit, wie sie war. */
internal class UhrzeitSchliessen(
    private val offen: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Only hides the picker. No time is reported, so the stored value stays unchanged.
     */
    override fun invoke() {
        offen.value = false
    }
}
