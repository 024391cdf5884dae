/*
 * Function object whose every call creates a new Compose string state, starting with no text.
 */
package de.lorvoro.neuesleben.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object AerzteFormularNameInit : (() -> MutableState<String>) {
    override fun invoke(): MutableState<String> = run { mutableStateOf("") }
}
