package de.lorvoro.neuesleben.ui

import androidx.compose.material3.SnackbarHostState
import de.lorvoro.neuesleben.daten.FaelligkeitE
import kotlinx.coroutines.CoroutineScope

internal class Uebersprungen(
    private val f: FaelligkeitE,
    private val modell: HauptModell,
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState,
) : () -> Unit {
    override fun invoke() {
        tun(modell, scope, snackbar, f, "skipped")
    }
}
