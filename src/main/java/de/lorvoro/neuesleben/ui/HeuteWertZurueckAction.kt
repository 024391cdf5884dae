/*
 * Works as a no-argument callback that, when invoked, puts its fixed JSON object into the shared
 * state.
 */
package de.lorvoro.neuesleben.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class HeuteWertZurueckAction(
    private val w: JSONObject,
    private val wertZurueck: MutableState<JSONObject?>,
) : () -> Unit {
    override fun invoke() {
        wertZurueck.value = w
    }
}
