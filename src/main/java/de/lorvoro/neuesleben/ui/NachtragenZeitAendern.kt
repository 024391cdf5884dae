/*
 * Callback object that writes each received time string into zeit as is.
 */
package de.lorvoro.neuesleben.ui

import androidx.compose.runtime.MutableState

private class NachtragenZeitAendern(
    private val zeit: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) { zeit.value = it }
}
