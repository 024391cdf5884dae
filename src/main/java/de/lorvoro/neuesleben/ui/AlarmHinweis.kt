/*
 * Shows a card naming the next due task and its local time. Its plan action reschedules all alarms
 * in the given scope.
 */
package de.lorvoro.neuesleben.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import de.lorvoro.neuesleben.daten.FaelligkeitE
import de.lorvoro.neuesleben.erinnerung.Alarmplaner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun AlarmHinweis(
    naechste: FaelligkeitE,
    scope: CoroutineScope,
    ctx: Context,
    modell: HauptModell,
    snackbar: SnackbarHostState,
    naechsterAlarm: (Long) -> Unit,
) {
        KeinAlarmKarte(
            name = naechste.taskName,
            uhrzeit = naechste.localTime,
            onPlanen = {
                scope.launch {
                    // planen runs first, then the next alarm time is read from modell.einst and
                    // passed up, and a snackbar confirms. The order holds because all three run in
                    // one coroutine.
                    Alarmplaner.planen(ctx)
                    naechsterAlarm(modell.einst.naechsterAlarm)
                    snackbar.showSnackbar("Erinnerungen wurden neu eingeplant.")
                }
            },
        )
}
