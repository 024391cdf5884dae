package de.lorvoro.neuesleben.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import de.lorvoro.neuesleben.daten.AufgabeE
import org.json.JSONArray
import kotlin.comparisons.compareBy

/** Planansicht: Aufgaben nach Status gefiltert, nach Tageszeit gruppiert, mit Knopf für neue Aufgaben. */
@Composable
fun PlanScreen(modell: HauptModell) {
    val aufgaben by modell.aufgaben.collectAsStateWithLifecycle()
    val zone by Ortszeit.zone.collectAsStateWithLifecycle()
    val theme = MaterialTheme.colorScheme
    var bearbeiten by remember { mutableStateOf<AufgabeE?>(null) }
    var neu by remember { mutableStateOf(false) }
    var filter by remember { mutableStateOf("active") }

    // While the form is open it replaces the whole list; its close callback clears both flags so
    // the list comes back.
    if (neu || bearbeiten != null) {
        AufgabeFormular(modell, bearbeiten) {
            neu = false
            bearbeiten = null
        }
        return
    }

    // Only tasks whose status equals the filter text exactly are shown.
    val gefiltert = aufgaben.filter { it.status == filter }

    // Aufgaben in Einträge mit Uhrzeit entfalten (eine Aufgabe kann mehrere haben)
    val eintraege = gefiltert.flatMap { a ->
        val liste = JSONArray(a.schedulesJson)
        (0 until liste.length()).map { i ->
            val s = liste.getJSONObject(i)
            // Without a "weekdays" array the rhythm text gets an empty day list.
            val tage = s.optJSONArray("weekdays")?.let { t -> (0 until t.length()).map { j -> t.getInt(j) } } ?: emptyList()
            // A missing "time" gives an empty string, a missing type counts as "daily", and a task
            // with no schedules gets one "--:--" entry.
            Eintrag(a, s.optString("time"), Texte.rhythmus(s.optString("recurrence_type", "daily"), tage))
        }.ifEmpty { listOf(Eintrag(a, "--:--", "")) }
    }.sortedWith(compareBy({ it.aufgabe.done }, { it.zeit }))

    // groupBy keeps first-seen order, so groups follow the sort: open before done, then by time
    // text, where "--:--" sorts before digits.
    val gruppen = eintraege.groupBy { Texte.tageszeit(it.zeit) }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
    // The bottom padding of 110.dp keeps the last rows clear of the floating button drawn over the
    // list.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 20.dp, end = 20.dp, top = 16.dp, bottom = 110.dp),
    ) {
        item { Filterzeile(eintraege, theme, filter) { filter = it } }
        if (eintraege.isEmpty()) item { LeereListe(filter) }
        gruppen.forEach { (gruppe, zeilen) ->
            item { GruppenKopf(gruppe, theme) }
            item { GruppenInhalt(zeilen, zone, theme) { bearbeiten = it } }
        }
        item { Abschluss(theme) }
    }
    ExtendedFloatingActionButton(
        onClick = { neu = true },
        containerColor = theme.primary,
        contentColor = theme.onPrimary,
        icon = { Icon(Icons.Default.Add, Texte.Hinzufuegen) },
        text = { Text(Texte.Hinzufuegen) },
        modifier = Modifier.align(Alignment.BottomEnd).padding(20.dp),
    )
    }
}

/** Ein Zeitpunkt einer Aufgabe mit Rhythmus-Beschriftung. */
private data class Eintrag(val aufgabe: AufgabeE, val zeit: String, val rhythmus: String)
