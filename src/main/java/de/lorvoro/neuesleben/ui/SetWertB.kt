/*
 * Writes each edited string unchanged into the zweiterWert state; no parsing happens here.
 */
package de.lorvoro.neuesleben.ui

import androidx.compose.runtime.MutableState

class SetWertB(private val zweiterWert: MutableState<String>) : (String) -> Unit {

    override fun invoke(it: String) {
        zweiterWert.value = it
    }
}
