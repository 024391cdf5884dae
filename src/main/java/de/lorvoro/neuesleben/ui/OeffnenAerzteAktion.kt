/*
 * Click callback that calls mehrScreenOeffnen with its context, model and the path "/aerzte".
 */
package de.lorvoro.neuesleben.ui

import android.content.Context

private class OeffnenAerzteAktion(
    private val ctx: Context,
    private val modell: HauptModell,
) : (() -> Unit) {
    override fun invoke() {
        mehrScreenOeffnen(ctx, modell, "/aerzte")
    }
}
