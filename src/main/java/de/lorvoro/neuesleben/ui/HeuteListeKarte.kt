/*
 * Merges the four entry lists into one sorted day list and draws it as rows inside one card. Each
 * row's three actions only write the tapped entry into one of the three MutableStates passed in,
 * so whoever reads those states sees the choice.
 */
package de.lorvoro.neuesleben.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp

import de.lorvoro.neuesleben.daten.FaelligkeitE

import java.time.ZoneId

private class HeuteListeKarte(
    private val frueher: List<FaelligkeitE>,
    private val erledigt: List<FaelligkeitE>,
    private val faellig: List<FaelligkeitE>,
    private val spaeter: List<FaelligkeitE>,
    private val heute: String,
    private val jetztMs: Long,
    private val zone: String,
    private val ort: State<ZoneId>,
    private val nachtragenHeute: MutableState<FaelligkeitE?>,
    private val vorabFuer: MutableState<FaelligkeitE?>,
    private val zuruecknehmenFuer: MutableState<FaelligkeitE?>,
) {
    /**
     * distinctBy keeps the first copy of each id, so the order frueher, erledigt, faellig, spaeter
     * decides which copy stays. For example, an id in both erledigt and spaeter keeps the erledigt
     * copy. Only faellig is narrowed to entries whose localDate equals heute.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        // Von den fälligen nur die für heute; Doppelte nach id entfernt, nach geplanter Zeit sortiert
        val list = frueher.plus(erledigt).plus(faellig.filter { it.localDate == heute })
            .plus(spaeter)
            .distinctBy { it.id }
            .sortedBy { it.scheduledAt }
        Karte(padding = 0.dp) {
            // letzte is true only for the final row; with one entry, index 0 is the last index. An
            // empty list gives an empty card.
            list.forEachIndexed { index, e ->
                HeuteZeile(
                    e = e,
                    jetztMs = jetztMs,
                    zone = zone,
                    ort = ort.value,
                    letzte = index == list.lastIndex,
                    onNachtragen = { nachtragenHeute.value = it },
                    onVorab = { vorabFuer.value = it },
                    onZuruecknehmen = { zuruecknehmenFuer.value = it },
                )
            }
        }
    }
}
