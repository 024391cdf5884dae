/*
 * Callback object whose invoke does nothing when called.
 */
package de.lorvoro.neuesleben.ui

private object FreigabeKarteAktion1 : (() -> Unit) {
    override fun invoke() = run {}
}
