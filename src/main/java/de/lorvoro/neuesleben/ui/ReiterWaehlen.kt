/*
 * Zero-argument callback that forwards its fixed Reiter r to onWahl.
 */
package de.lorvoro.neuesleben.ui

private class ReiterWaehlen(
    private val onWahl: (Reiter) -> Unit,
    private val r: Reiter,
) : () -> Unit {
    override fun invoke() { onWahl(r) }
}
