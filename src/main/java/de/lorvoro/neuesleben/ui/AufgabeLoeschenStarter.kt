/*
 * Wraps aufgabeLoeschenAktion as a no-argument function so it can be handed over as a callback;
 * each call launches the action in the given scope.
 */
package de.lorvoro.neuesleben.ui

import androidx.compose.runtime.MutableState
import de.lorvoro.neuesleben.daten.AufgabeE
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AufgabeLoeschenStarter(
    private val scope: CoroutineScope,
    private val modell: HauptModell,
    private val alt: AufgabeE,
    private val fertig: () -> Unit,
    private val loeschenFrage: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // invoke returns at once without waiting; each call starts its own coroutine, so two quick
        // calls run the action twice.
        scope.launch {
            aufgabeLoeschenAktion(modell, alt, fertig, loeschenFrage)
        }
    }
}
