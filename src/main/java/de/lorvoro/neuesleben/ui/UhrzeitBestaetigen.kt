package de.lorvoro.neuesleben.ui

import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.MutableState

/**
 * Meldet die gewählte Uhrzeit als "HH:MM" und schliesst danach die Auswahl.
 */
internal class UhrzeitBestaetigen(
    private val onWahl: (String) -> Unit,
    private val state: TimePickerState,
    private val offen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Pads both fields to two digits: hour 7, minute 5 gives "07:05".
        onWahl("%02d:%02d".format(state.hour, state.minute))
        // Closes only after the value has been reported.
        offen.value = false
    }
}
