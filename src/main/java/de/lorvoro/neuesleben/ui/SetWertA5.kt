/*
 * Text-change callback that copies each new string into wert without any validation.
 */
package de.lorvoro.neuesleben.ui

import androidx.compose.runtime.MutableState

class SetWertA5(private val wert: MutableState<String>) : (String) -> Unit {

    override fun invoke(it: String) {
        wert.value = it
    }
}
