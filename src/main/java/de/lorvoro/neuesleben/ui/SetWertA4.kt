package de.lorvoro.neuesleben.ui

import androidx.compose.runtime.MutableState

class SetWertA4(private val a: MutableState<String>) : (String) -> Unit {

    /**
     * Overwrites the stored text with the new input, even if empty.
     */
    override fun invoke(it: String) {
        a.value = it
    }
}
