package de.lorvoro.neuesleben.ui

import androidx.compose.runtime.MutableState
import de.lorvoro.neuesleben.daten.FaelligkeitE
import java.time.LocalDate
import java.time.ZoneId

// Zeitpunkt fuer den lokalen Tag der Faelligkeit zur gewaehlten Uhrzeit;
// bei ungueltigem Datum oder ungueltiger Zone gilt die aktuelle Zeit.
private class NachtragenBestaetigen(
    private val f: FaelligkeitE, private val zone: String,
    private val onNachtragen: (Long) -> Unit, private val zeit: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        val teile = zeit.value.split(":")
        val stunde = teile.getOrNull(0)?.toIntOrNull() ?: 0
        val minute = teile.getOrNull(1)?.toIntOrNull() ?: 0
        val moment = try {
            LocalDate.parse(f.localDate)
                .atTime(stunde, minute)
                .atZone(ZoneId.of(zone))
                .toInstant().toEpochMilli()
        } catch (e: Exception) { System.currentTimeMillis() }
        onNachtragen(moment)
    }
}
