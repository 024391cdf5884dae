/*
 * Supplies the starting state, false, and each call returns a new state object.
 */
package de.lorvoro.neuesleben.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object MehrAerzteOffenStart : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> {
        return mutableStateOf(false)
    }
}
