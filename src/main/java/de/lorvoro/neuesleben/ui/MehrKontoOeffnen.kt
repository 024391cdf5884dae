package de.lorvoro.neuesleben.ui

import android.content.Context

/**
 * Opens the "/konto" path through oeffnen using the shared model.
 */
private class MehrKontoOeffnen(
    private val ctx: Context,
    private val modell: HauptModell
) : () -> Unit {
    override fun invoke() {
        oeffnen(ctx, modell, "/konto")
    }
}
