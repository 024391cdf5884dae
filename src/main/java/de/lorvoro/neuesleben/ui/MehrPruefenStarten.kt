/*
 * Starts an update check in the given coroutine scope and shows the result through the model's
 * meldung state.
 */
package de.lorvoro.neuesleben.ui

import android.content.Context

import de.lorvoro.neuesleben.Aktualisierung

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class MehrPruefenStarten(
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val modell: HauptModell
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            val meldung = Aktualisierung.pruefen(ctx, true)
            // A null result leaves the current message as it was.
            if (meldung != null) modell.meldung.value = meldung
        }
    }
}
