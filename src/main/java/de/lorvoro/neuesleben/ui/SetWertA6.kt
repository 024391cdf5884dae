package de.lorvoro.neuesleben.ui

import androidx.compose.runtime.MutableState

class SetWertA6(private val a: MutableState<String>) : (String) -> Unit {

    /**
     * Replaces the stored text with the caller's latest string.
     */
    override fun invoke(it: String) {
        a.value = it
    }
}
