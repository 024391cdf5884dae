/*
 * Merges the four entry lists into one sorted day list and draws it as rows inside one card. Each
 * row's three actions only hand the tapped entry to one of the three callbacks passed in,
 * so the caller sees the choice.
 */
package de.lorvoro.neuesleben.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import de.lorvoro.neuesleben.daten.FaelligkeitE

import java.time.ZoneId

/**
 * distinctBy keeps the first copy of each id, so the order frueher, erledigt, faellig, spaeter
 * decides which copy stays. For example, an id in both erledigt and spaeter keeps the erledigt
 * copy. Only faellig is narrowed to entries whose localDate equals heute.
 */
@Composable
internal fun TagesAbschnitt(
    frueher: List<FaelligkeitE>,
    erledigt: List<FaelligkeitE>,
    faellig: List<FaelligkeitE>,
    spaeter: List<FaelligkeitE>,
    heute: String,
    jetztMs: Long,
    zone: String,
    ort: ZoneId,
    onNachtragen: (FaelligkeitE) -> Unit,
    onVorab: (FaelligkeitE) -> Unit,
    onZurueck: (FaelligkeitE) -> Unit,
) {
        // Von den fälligen nur die für heute; Doppelte nach id entfernt, nach geplanter Zeit sortiert
        val list = frueher.plus(erledigt).plus(faellig.filter { it.localDate == heute })
            .plus(spaeter)
            .distinctBy { it.id }
            .sortedBy { it.scheduledAt }
        Karte(innen = 0.dp) {
            // letzte is true only for the final row; with one entry, index 0 is the last index. An
            // empty list gives an empty card.
            list.forEachIndexed { index, e ->
                HeuteZeile(
                    f = e,
                    jetztMs = jetztMs,
                    zone = zone,
                    ort = ort,
                    letzte = index == list.lastIndex,
                    onNachtragen = onNachtragen,
                    onVorab = onVorab,
                    onZurueck = onZurueck,
                )
            }
        }
}
