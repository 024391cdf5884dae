/*
 * Writes each edited string unchanged into puls; parsing happens later, not here.
 */
package de.lorvoro.neuesleben.ui

import androidx.compose.runtime.MutableState

class SetWertC(private val puls: MutableState<String>) : (String) -> Unit {

    override fun invoke(it: String) {
        puls.value = it
    }
}
