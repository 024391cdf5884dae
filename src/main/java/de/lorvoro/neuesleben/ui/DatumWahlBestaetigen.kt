/*
 * Turns the picker's selected date into an ISO yyyy-MM-dd string for onWahl, then sets offen to
 * false; with nothing selected, onWahl is skipped but offen still becomes false.
 */
package de.lorvoro.neuesleben.ui

import androidx.compose.material3.DatePickerState
import androidx.compose.runtime.MutableState
import java.time.Instant
import java.time.ZoneOffset

internal class DatumWahlBestaetigen(
    private val state: DatePickerState,
    private val onWahl: (String) -> Unit,
    private val offen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        state.selectedDateMillis?.let { ms ->
            onWahl(Instant.ofEpochMilli(ms).atZone(ZoneOffset.UTC).toLocalDate().toString())
        }
        offen.value = false
    }
}
