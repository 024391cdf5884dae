/*
 * Builds the history screen. It takes the model's due entries, keeps those already due and not
 * SCHEDULED from the last five local days, and counts their outcomes for a summary card.
 * Measurements for the last 30 days are loaded once and merged with the due entries by local day
 * string, newest day first. Each day card lists due entries first, then measurements, then urine
 * entries with a running total. Tapping an entry for which nachtragbar is true stores it in
 * nachtrag, which opens NachtragenDialog; confirming sends an action through the model and clears
 * the state.
 */
package de.lorvoro.neuesleben.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import de.lorvoro.neuesleben.daten.FaelligkeitE
import de.lorvoro.neuesleben.netz.ApiFehler
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

/** Verlauf der letzten Tage: Einnahmen, Aufgaben und Messwerte je Tag. */
@Composable
fun VerlaufScreen(modell: HauptModell) {
    // Collected state recomposes the screen when the model's due list changes.
    val liste by modell.faelligkeiten.collectAsStateWithLifecycle()
    // zone is the configured time zone and decides day boundaries; ort is a separate zone that is
    // only passed on for the secondary time text.
    val zone = modell.einst.zeitzone
    val ort by Ortszeit.zone.collectAsStateWithLifecycle()
    // One timestamp per composition, so "today" and the already-due filter agree with each other.
    val jetzt = System.currentTimeMillis()
    val heute = Instant.ofEpochMilli(jetzt).atZone(ZoneId.of(zone)).toLocalDate()
    // If today is the 10th, abTag is the 6th, so the window covers five days. The filter compares
    // strings, which follows date order only while localDate uses the same yyyy-MM-dd form as
    // LocalDate.toString().
    val abTag = heute.minusDays(4).toString()

    // Zusammenfassung der letzten 5 Tage: nur, was schon fällig war.
    val vergangen = liste
        .filter { it.status != "SCHEDULED" && it.scheduledAt <= jetzt && it.localDate >= abTag }
        .sortedWith(compareByDescending<FaelligkeitE> { it.localDate }.thenBy { it.scheduledAt })
    // Each count is computed on its own, so an entry can fall into more than one of them.
    val ok = vergangen.count { it.status in setOf("TAKEN_SELF", "TAKEN_CAREGIVER", "COMPLETED") }
    val spaet = vergangen.count(::verspaetet)
    val ausgelassen = vergangen.count { it.status == "SKIPPED" }
    val verpasst = vergangen.count { it.status == "UNRESOLVED" }
    val offen = vergangen.count { Texte.faellig(it.status) }

    // „Doch genommen?": Ausgelassen heißt nicht „ausgelassen bleibt es".
    var nachtrag by remember { mutableStateOf<FaelligkeitE?>(null) }

    // Messwerte und Urin gehören ebenfalls ins Bild; geladen werden die letzten 30 Tage.
    var messwerte by remember { mutableStateOf<JSONArray?>(null) }
    var messFehler by remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, so the load runs once while the screen stays composed and is not repeated
    // when zone changes. Only ApiFehler is caught.
    LaunchedEffect(Unit) {
        try {
            // Start of the local day 29 days back, so the range covers 30 calendar days including
            // today.
            val seit = LocalDate.now(ZoneId.of(zone))
                .minusDays(29).atStartOfDay(ZoneId.of(zone)).toInstant().toString()
            messwerte = modell.messwerte(seit)
        } catch (e: ApiFehler) { messFehler = e.message }
    }

    val cs = MaterialTheme.colorScheme
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 20.dp, top = 16.dp, end = 20.dp, bottom = 24.dp),
    ) {
        item {
            Text("Verlauf", Modifier.padding(bottom = 12.dp),
                style = MaterialTheme.typography.headlineMedium)
        }
        item {
            Karte(hervorgehoben = true) {
                Kicker("Letzte 5 Tage")
                Spacer(Modifier.height(6.dp))
                Text("$ok von ${vergangen.size} bestätigt",
                    style = MaterialTheme.typography.headlineSmall)
                // Zero counts drop out. With spaet = 1 and ausgelassen = 2, the line reads "1
                // davon verspätet · 2 ausgelassen".
                val fehlt = listOfNotNull(
                    if (spaet > 0) "$spaet davon verspätet" else null,
                    if (offen > 0) "$offen noch offen" else null,
                    if (ausgelassen > 0) "$ausgelassen ausgelassen" else null,
                    if (verpasst > 0) "$verpasst nicht bestätigt" else null,
                )
                if (fehlt.isNotEmpty()) {
                    Text(fehlt.joinToString(" · "),
                        color = cs.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium)
                }
                if (ausgelassen + verpasst > 0) {
                    // Der Hinweis zeigt den Weg zum Richtigstellen.
                    Text(
                        "Doch genommen? Eintrag unten antippen und die Uhrzeit nachtragen.",
                        color = cs.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
        // messwerte stays null in this case, so the day list is built from due entries alone.
        if (messFehler != null) item {
            Text("Messwerte konnten nicht geladen werden.",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium)
        }

        // Until the load finishes, messwerte is null and this list is empty.
        val messliste = messwerte?.let { a ->
            (0 until a.length()).map { a.getJSONObject(it) }
        }.orEmpty()
        // Entries whose time cannot be parsed get 0 from wann, so they group under the epoch's day
        // and sort to the end.
        val messTage = messliste.groupBy { m ->
            Instant.ofEpochMilli(wann(m))
                .atZone(ZoneId.of(zone)).toLocalDate().toString()
        }
        // These entries are already limited to the five-day window, so older days can only come
        // from measurements.
        val gaben = vergangen.groupBy { it.localDate }

        // Einnahmen und Messwerte stehen je Tag untereinander.
        val tage = (messTage.keys + gaben.keys).sortedDescending()
        // Section header shown above the per-day cards.
        item {
            Spacer(Modifier.height(10.dp))
            Kicker("Einnahmen, Aufgaben und Messwerte", farbe = cs.onSurfaceVariant)
            Spacer(Modifier.height(6.dp))
        }
        // Shown only when there are no due entries and no measurements.
        if (tage.isEmpty()) item {
            Text("Noch keine Einträge.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium)
        }
        // tage comes from a set union, so every day is unique and the item keys "t$tag" and
        // "k$tag" never collide.
        for (tag in tage) {
            val quittungen = gaben[tag].orEmpty()
            // Ties in time are ordered by id, which keeps the row order stable.
            val restliche = messTage[tag].orEmpty()
                .sortedWith(compareBy({ wann(it) }, { it.optLong("id") }))
            // Urin bekommt einen eigenen Block mit fortlaufender Summe.
            val (urin, messungen) = restliche.partition { it.optString("type") == "urine_output" }
            item(key = "t$tag") {
                Text(
                    Texte.euro(tag),
                    Modifier.padding(top = 10.dp, bottom = 4.dp),
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            item(key = "k$tag") {
                Karte(innen = 0.dp) {
                    // letzte is true only on the very last row of the whole card, which is why it
                    // checks that no measurement or urine rows follow.
                    quittungen.forEachIndexed { i, e ->
                        // Ist die Bestätigung bekannt, ersetzt sie die Anweisung.
                        val bestaetigt = Texte.bestaetigtText(e, zone, ort)
                        // onClick stays null for entries that nachtragbar rejects, so only those
                        // it accepts open the dialog.
                        Zeile(
                            e.localTime, e.taskName,
                            bestaetigt ?: e.instruction,
                            Texte.statusVon(e),
                            ampelFarbe(e),
                            letzte = i == quittungen.lastIndex && messungen.isEmpty() && urin.isEmpty(),
                            zeitKlein = Ortszeit.text(e.scheduledAt, e.timezone, ort),
                            onClick = if (nachtragbar(e)) { { nachtrag = e } } else null,
                            detailZeilen = 3,
                        )
                    }
                    if (messungen.isNotEmpty()) {
                        BlockKopf("Messwerte", oben = quittungen.isNotEmpty())
                        // A time of 0 means parsing failed, so the time column stays empty instead
                        // of showing the epoch.
                        messungen.forEachIndexed { i, m ->
                            val t = wann(m)
                            // Messwerte sind keine Verpflichtung: die Ampel weist ihnen keine Farbe zu.
                            Zeile(
                                if (t > 0) Texte.zeit(t, zone) else "",
                                Texte.typ(m.optString("type")),
                                notiz(m),
                                m.optString("display"),
                                letzte = i == messungen.lastIndex && urin.isEmpty(),
                                zeitKlein = Ortszeit.text(t, zone, ort),
                                detailZeilen = 3,
                            )
                        }
                    }
                    if (urin.isNotEmpty()) {
                        BlockKopf("Ausscheidung",
                            oben = quittungen.isNotEmpty() || messungen.isNotEmpty())
                        // bisher is rebuilt on each composition. Urine rows of 200 and 150 ml show
                        // "bisher 200 ml" and "bisher 350 ml".
                        var bisher = 0
                        urin.forEach { m ->
                            bisher += ml(m)
                            Zeile(
                                Texte.zeit(wann(m), zone),
                                Texte.ml(ml(m)),
                                listOfNotNull("bisher ${Texte.ml(bisher)}", notiz(m)).joinToString(" · "),
                                zeitKlein = Ortszeit.text(wann(m), zone, ort),
                                detailZeilen = 3,
                            )
                        }
                        // Tagessumme der Ausscheidung.
                        Row(
                            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top,
                        ) {
                            Text("Tagessumme", Modifier.weight(1f),
                                style = MaterialTheme.typography.titleMedium)
                            // This recomputes the sum over all urine entries, so it equals the
                            // last bisher value.
                            Text(Texte.ml(urin.sumOf { ml(it) }),
                                style = MaterialTheme.typography.titleMedium)
                        }
                    }
                }
            }
        }
        // Tage vor dem Fünf-Tage-Fenster enthalten nur noch Messwerte.
        if (tage.isNotEmpty() && tage.last() < abTag) item {
            // Shown when the oldest listed day falls before the five-day window.
            Text("Ältere Tage zeigen nur Messwerte.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall)
        }
        item { Spacer(Modifier.height(12.dp)) }
    }

    // The dialog is shown while nachtrag is set. Clearing it in either callback closes the dialog.
    nachtrag?.let { e ->
        NachtragenDialog(
            e, zone,
            onAbbruch = { nachtrag = null },
            onNachtragen = { eingenommenUm ->
                modell.aktion(e.id,
                    if (e.taskType == "medication") "taken" else "completed",
                    wann = eingenommenUm,
                ) {
                    // Medication becomes "taken" and every other task type becomes "completed".
                    // This text is set in the trailing lambda handed to aktion, whereas nachtrag
                    // is cleared right after the call.
                    modell.meldung.value = "Nachgetragen: ${e.taskName} gilt jetzt als " +
                        if (e.taskType == "medication") "eingenommen." else "erledigt."
                }
                nachtrag = null
            },
        )
    }
}

/** Kleine Überschrift über einem Block in der Tageskarte. */
@Composable
private fun BlockKopf(text: String, oben: Boolean) {
    // The top padding is larger when the block follows earlier rows in the same card.
    Kicker(text,
        Modifier.padding(start = 16.dp, top = if (oben) 14.dp else 12.dp, end = 16.dp, bottom = 2.dp),
        farbe = MaterialTheme.colorScheme.onSurfaceVariant)
}

/** Zeitpunkt eines Messwerts in ms:
 *  ein einzelner schlechter Eintrag darf den Verlauf nicht abbrechen. */
private fun wann(m: JSONObject): Long = try {
    // optString yields an empty string for a missing field, which makes Instant.parse throw. That
    // lands in the fallback of 0.
    Instant.parse(m.optString("measured_at_utc")).toEpochMilli()
} catch (e: Exception) { 0L }

/**
 * A JSON null comes back from optString as the text "null", so it is filtered out along with blank
 * notes.
 */
private fun notiz(m: JSONObject): String? =
    m.optString("note").takeIf { it.isNotBlank() && it != "null" }

/**
 * A missing values object or a missing value gives 0, so it adds nothing to the sums.
 */
private fun ml(m: JSONObject): Int =
    m.optJSONObject("values")?.optInt("value") ?: 0
