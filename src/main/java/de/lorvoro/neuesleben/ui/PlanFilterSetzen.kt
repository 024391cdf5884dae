/*
 * Bound to one key k; each call writes k into filter, replacing the previous value.
 */
package de.lorvoro.neuesleben.ui

import androidx.compose.runtime.MutableState

internal class PlanFilterSetzen(
    private val k: String,
    private val filter: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        filter.value = k
    }
}
