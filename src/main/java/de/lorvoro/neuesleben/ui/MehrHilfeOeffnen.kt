package de.lorvoro.neuesleben.ui

import android.content.Context

/**
 * Opens the "/hilfe" path through mehrScreenOeffnen using the shared model.
 */
private class MehrHilfeOeffnen(
    private val ctx: Context,
    private val modell: HauptModell
) : () -> Unit {
    override fun invoke() {
        mehrScreenOeffnen(ctx, modell, "/hilfe")
    }
}
