/*
 * A no-op action that ignores the call and returns Unit.
 */
package de.lorvoro.neuesleben.ui

private object MehrSignalWahlLeer : () -> Unit {
    override fun invoke() = Unit
}
