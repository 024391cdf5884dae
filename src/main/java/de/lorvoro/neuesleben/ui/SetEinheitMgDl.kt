/*
 * Callback that sets the shared unit state to the fixed string mg/dL.
 */
package de.lorvoro.neuesleben.ui

import androidx.compose.runtime.MutableState

class SetEinheitMgDl(private val unit: MutableState<String>) : () -> Unit {

    override fun invoke() {
        unit.value = "mg/dL"
    }
}
