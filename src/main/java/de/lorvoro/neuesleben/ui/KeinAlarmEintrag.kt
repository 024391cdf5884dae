package de.lorvoro.neuesleben.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import de.lorvoro.neuesleben.daten.FaelligkeitE
import de.lorvoro.neuesleben.erinnerung.Alarmplaner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class KeinAlarmEintrag(
    private val naechste: FaelligkeitE,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val modell: HauptModell,
    private val snackbar: SnackbarHostState,
    private val naechsterAlarm: MutableState<Long>,
) {
    @Composable operator fun LazyItemScope.invoke() {
        KeinAlarmKarte(
            taskName = naechste.taskName,
            localTime = naechste.localTime,
            onNeuPlanen = {
                scope.launch {
                    Alarmplaner.planen(ctx)
                    naechsterAlarm.value = modell.einst.naechsterAlarm
                    snackbar.showSnackbar("Erinnerungen wurden neu eingeplant.")
                }
            },
        )
    }
}
