/*
 * Function object whose every call creates a new Compose Boolean state starting at false.
 */
package de.lorvoro.neuesleben.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object AerzteScreenFormularInit : (() -> MutableState<Boolean>) {
    override fun invoke(): MutableState<Boolean> = run { mutableStateOf(false) }
}
