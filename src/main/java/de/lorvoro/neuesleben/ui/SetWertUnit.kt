/*
 * Copies free-text input into unit, unlike the two fixed-value unit setters.
 */
package de.lorvoro.neuesleben.ui

import androidx.compose.runtime.MutableState

class SetWertUnit(private val unit: MutableState<String>) : (String) -> Unit {

    override fun invoke(it: String) {
        unit.value = it
    }
}
