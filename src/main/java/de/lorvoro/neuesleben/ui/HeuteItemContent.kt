package de.lorvoro.neuesleben.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp

import de.lorvoro.neuesleben.daten.FaelligkeitE

import java.time.ZoneId

import kotlinx.coroutines.CoroutineScope

/**
 * Draws the card for items[index]. The index must lie within items.
 */
class HeuteItemContent(private val items: List<FaelligkeitE>, private val heute: String, private val warm: Boolean, private val cs: ColorScheme, private val ortDelegate: State<ZoneId>, private val messwertFuerDelegate: MutableState<FaelligkeitE?>, private val modell: HauptModell, private val scope: CoroutineScope, private val snackbar: SnackbarHostState) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val e = items[index]
        // These states mark the card as needing attention
        val ueberfaellig = setOf("OVERDUE", "ESCALATING", "ASSISTANCE_ACCEPTED").contains(e.status)
        // One flag sets both the card border and the kicker text and colour inside.
        Karte(foreground = true, rand = ueberfaellig, breite = 20.dp, content = KarteInhalt(e, ueberfaellig, heute, warm, cs, ortDelegate, messwertFuerDelegate, modell, scope, snackbar))
    }
}
