package de.lorvoro.neuesleben.ui

import androidx.compose.material3.SnackbarHostState
import de.lorvoro.neuesleben.daten.FaelligkeitE
import kotlinx.coroutines.CoroutineScope

internal class MessungOderTun(
    private val f: FaelligkeitE,
    private val onMessen: (FaelligkeitE) -> Unit,
    private val modell: HauptModell,
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState,
) : () -> Unit {
    override fun invoke() {
        // Messungen brauchen erst einen Messwert, alles andere wird direkt erledigt
        if (Texte.istMessung(f.taskType)) {
            onMessen(f)
        } else {
            tun(modell, scope, snackbar, f, if (f.taskType == "medication") "taken" else "completed")
        }
    }
}
