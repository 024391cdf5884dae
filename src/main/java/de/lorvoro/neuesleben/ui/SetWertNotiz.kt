/*
 * Stores each edited note string unchanged in notiz, with no trimming or length limit.
 */
package de.lorvoro.neuesleben.ui

import androidx.compose.runtime.MutableState

class SetWertNotiz(private val notiz: MutableState<String>) : (String) -> Unit {

    override fun invoke(it: String) {
        notiz.value = it
    }
}
