package de.lorvoro.neuesleben.ui

import androidx.compose.runtime.MutableState

class SetWertA3(private val a: MutableState<String>) : (String) -> Unit {

    /**
     * Stores the text unparsed. Any validation only happens later.
     */
    override fun invoke(it: String) {
        a.value = it
    }
}
