package de.lorvoro.neuesleben.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import de.lorvoro.neuesleben.daten.FaelligkeitE

import java.time.ZoneId

/**
 * List item that wraps the nothing-due card. The item scope is not used.
 */
class NichtsFaelligItem(
    private val naechste: FaelligkeitE?,
    private val zone: String,
    private val cs: ColorScheme,
    private val ortDelegate: State<ZoneId>,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        Karte(content = NichtsFaelligKarteInhalt(naechste, zone, cs, ortDelegate))
    }
}
