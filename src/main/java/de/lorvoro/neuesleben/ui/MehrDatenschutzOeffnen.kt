package de.lorvoro.neuesleben.ui

import android.content.Context

/**
 * Opens the "/datenschutz" path through mehrScreenOeffnen using the shared model.
 */
private class MehrDatenschutzOeffnen(
    private val ctx: Context,
    private val modell: HauptModell
) : () -> Unit {
    override fun invoke() {
        mehrScreenOeffnen(ctx, modell, "/datenschutz")
    }
}
