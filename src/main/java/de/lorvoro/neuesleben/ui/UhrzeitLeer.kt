/*
 * Time callback that ignores the given time string and does nothing.
 */
package de.lorvoro.neuesleben.ui

internal object UhrzeitLeer : (String) -> Unit {
    override fun invoke(zeit: String) = Unit
}
