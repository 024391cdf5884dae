package de.lorvoro.neuesleben.ui

import androidx.compose.runtime.MutableState

class SetWertA5(private val a: MutableState<String>) : (String) -> Unit {

    /**
     * Assigns the given string as is, without trimming or checking it.
     */
    override fun invoke(it: String) {
        a.value = it
    }
}
