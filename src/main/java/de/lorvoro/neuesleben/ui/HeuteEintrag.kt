/*
 * Renders one due item as a highlighted card that is also flagged as a warning when the item's
 * status is OVERDUE, ESCALATING or ASSISTANCE_ACCEPTED. The same flag is passed on to KarteInhalt,
 * which fills the card and wires its actions.
 */
package de.lorvoro.neuesleben.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import de.lorvoro.neuesleben.daten.FaelligkeitE

import java.time.ZoneId

import kotlinx.coroutines.CoroutineScope

/**
 * Draws the card for one due item e.
 */
@Composable
fun HeuteEintrag(e: FaelligkeitE, heute: String, warm: Boolean, cs: ColorScheme, ort: ZoneId, modell: HauptModell, scope: CoroutineScope, snackbar: SnackbarHostState, onMessen: (FaelligkeitE) -> Unit) {
        // These states mark the card as needing attention
        val ueberfaellig = setOf("OVERDUE", "ESCALATING", "ASSISTANCE_ACCEPTED").contains(e.status)
        Karte(hervorgehoben = true, warnung = ueberfaellig, innen = 20.dp) { KarteInhalt(e, ueberfaellig, heute, warm, cs, ort, onMessen, modell, scope, snackbar) }
}
