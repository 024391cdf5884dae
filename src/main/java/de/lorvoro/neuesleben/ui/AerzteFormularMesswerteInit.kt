/*
 * Function object whose every call creates a new Compose Boolean state starting at true.
 */
package de.lorvoro.neuesleben.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object AerzteFormularMesswerteInit : (() -> MutableState<Boolean>) {
    override fun invoke(): MutableState<Boolean> = run { mutableStateOf(true) }
}
