/*
 * Renders the task plan and the form for creating or editing a task. PlanScreen collects the
 * model's task list and the time zone, keeps tasks of the chosen status, expands each task's
 * schedules JSON into one entry per time, sorts and groups the entries, and passes each group to
 * row composables. Tapping a row or the add button sets a flag that swaps the whole screen for
 * AufgabeFormular until its finish callback clears the flag. The form seeds its fields once from
 * the existing task's schedules JSON, validates on save, builds a JSON body and launches the save
 * action in a coroutine, handing over its error and busy state holders. UhrzeitFeld and DatumFeld
 * are read-only fields that open pickers and report "HH:MM" or ISO date strings, and the functions
 * at the end are plain getters and setters over state holders.
 */
package de.lorvoro.neuesleben.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import de.lorvoro.neuesleben.R
import de.lorvoro.neuesleben.daten.AufgabeE
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import kotlin.comparisons.compareBy

/** Planansicht: Aufgaben nach Status gefiltert, nach Tageszeit gruppiert, mit Knopf für neue Aufgaben. */
@Composable
fun PlanScreen(modell: HauptModell) {
    // Recomposes whenever modell.aufgaben emits a new list; collection pauses while the lifecycle
    // is below the started state.
    val aufgaben by modell.aufgaben.collectAsStateWithLifecycle()
    val zone by Ortszeit.zone.collectAsStateWithLifecycle()
    val theme = MaterialTheme.colorScheme
    // A non-null value opens the form in edit mode for that task; neu opens it in create mode. The
    // form's finish callback clears both flags.
    var bearbeiten by remember { mutableStateOf<AufgabeE?>(null) }
    var neu by remember { mutableStateOf(false) }
    // Holds a status key compared verbatim with AufgabeE.status. Because PlanScreen itself stays
    // composed while the form is shown, this remembered value survives a trip to the form and
    // back.
    var filter by remember { mutableStateOf("active") }

    // If both flags are set, the form gets the task to edit, so edit mode wins. The early return
    // means the list and the add button are not composed while the form is open.
    if (neu || bearbeiten != null) {
        AufgabeFormular(modell, bearbeiten) {
            neu = false
            bearbeiten = null
        }
        return
    }

    // Only the three chip keys can be chosen, so a task whose status is any other string is never
    // listed.
    val gefiltert = aufgaben.filter { it.status == filter }

    // Aufgaben in Einträge mit Uhrzeit entfalten (eine Aufgabe kann mehrere haben)
    val eintraege = gefiltert.flatMap { a ->
        val liste = JSONArray(a.schedulesJson)
        (0 until liste.length()).map { i ->
            val s = liste.getJSONObject(i)
            // A missing weekdays array yields an empty list; getInt throws if an entry is not
            // numeric, and the JSONArray constructor above throws if schedulesJson is not a JSON
            // array.
            val tage = s.optJSONArray("weekdays")?.let { t -> (0 until t.length()).map { j -> t.getInt(j) } } ?: emptyList()
            // optString returns "" for a missing time, and the recurrence defaults to "daily". The
            // ifEmpty below keeps a task with no schedules in the list once, as "--:--" with an
            // empty rhythm text.
            Eintrag(a, s.optString("time"), Texte.rhythmus(s.optString("recurrence_type", "daily"), tage))
        }.ifEmpty { listOf(Eintrag(a, "--:--", "")) }
    }.sortedWith(compareBy(ZeitSchluessel, NameSchluessel))

    // groupBy keeps first-seen order, so groups follow the sort: by time text, where "--:--" sorts
    // before digits, then by name.
    val gruppen = eintraege.groupBy { Texte.tageszeit(it.zeit) }

    // The Box lets the add button float over the list at the bottom end; the 110 dp bottom padding
    // keeps the last rows and the footer from ending up under it.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 20.dp, end = 20.dp, top = 16.dp, bottom = 110.dp),
    ) {
        // The chip row gets the filtered entries so it can count the tasks they belong to.
        item { Filterzeile(eintraege, theme, filter) { filter = it } }
        // With no entries, the empty hint shows between the chip row and the footer, and no group
        // items are emitted.
        if (eintraege.isEmpty()) item { LeereListe(filter) }
        // Each group adds two lazy items, a heading and one item holding all of its rows, in the
        // order described above.
        gruppen.forEach { (gruppe, zeilen) ->
            item { GruppenKopf(gruppe, theme) }
            // A tapped row sets bearbeiten, so the next recomposition shows the form for that
            // task.
            item { GruppenInhalt(zeilen, zone, theme) { bearbeiten = it } }
        }
        item { Abschluss(theme) }
    }
    // Only neu is set here and bearbeiten stays null, so the form opens in create mode.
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

/** Statusfilter als Chips; rechts steht, wie viele Aufgaben der gewählte Filter zeigt. */
@Composable
private fun Filterzeile(eintraege: List<Eintrag>, theme: ColorScheme, filter: String, onWahl: (String) -> Unit) {
    // Counts distinct task ids, because a task with several times contributes several entries: two
    // tasks, one with three times, give four entries but a count of 2.
    val anzahl = eintraege.map { it.aufgabe.id }.distinct().size
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        // The keys are the status values PlanScreen compares against; the labels are only for
        // display.
        listOf("active" to "Aktiv", "paused" to "Pausiert", "ended" to "Beendet").forEach { (key, label) ->
            FilterChip(selected = filter == key, onClick = { onWahl(key) }, label = { Text(label) })
        }
        // The weighted spacer takes the free width and pushes the count text to the right edge.
        Spacer(Modifier.weight(1f))
        // The singular applies only to exactly one; zero reads "0 Aufgaben".
        Text(if (anzahl == 1) "1 Aufgabe" else "$anzahl Aufgaben", color = theme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    }
}

/** Hinweis, wenn der gewählte Filter keine Aufgaben zeigt. */
@Composable
private fun LeereListe(filter: String) {
    // Any filter other than "paused" or "ended" falls through to the text for active tasks.
    Text(
        when (filter) {
            "paused" -> "Keine pausierten Aufgaben."
            "ended" -> "Keine beendeten Aufgaben."
            else -> "Keine aktiven Aufgaben."
        },
        Modifier.padding(vertical = 12.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/** Überschrift einer Tageszeit-Gruppe (Morgens, Mittags, Nachmittags, Abends). */
@Composable
private fun GruppenKopf(gruppe: String, theme: ColorScheme) {
    // The top padding separates each group from the rows of the group before it.
    Text(gruppe, Modifier.padding(top = 12.dp, bottom = 4.dp), color = theme.onSurfaceVariant, style = MaterialTheme.typography.titleMedium)
}

/** Schlusszeile unter der Liste. */
@Composable
private fun Abschluss(theme: ColorScheme) {
    // Emitted as the last lazy item, so it also appears when the list is empty.
    Text(
        "Zum Ändern, Pausieren oder Beenden eine Zeile antippen.",
        Modifier.padding(top = 12.dp),
        color = theme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * The opt-in is needed for the Material 3 time picker API. The field only reports a chosen time
 * through onWahl; the caller must store it and pass it back as wert.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UhrzeitFeld(
    wert: String,
    label: String,
    modifier: Modifier = Modifier,
    onWahl: (String) -> Unit
) {
    // Read-only field; tapping it opens a Material 3 time picker.
    var offen by remember { mutableStateOf(false) }
    // The Box stacks a click-catching layer on top of the text field.
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // Because enabled is false, the field takes no input and does not react to taps, so the
        // overlay below has to catch them.
        OutlinedTextField(
            value = wert,
            onValueChange = {},
            enabled = false,
            readOnly = true,
            label = { Text(label) },
            modifier = Modifier.fillMaxWidth(),
            trailingIcon = {
                Icon(
                    Icons.Default.AccessTime,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
            },
            singleLine = true
        )
        // matchParentSize gives the overlay exactly the field's bounds without changing the Box's
        // own size.
        Box(
            modifier = Modifier
                .matchParentSize()
                .clickable { offen = true }
        )
    }

    if (offen) {
        // Seeds the picker from the current value: "7:5" gives 7 and 5, "25:70" is clamped to 23
        // and 59, and a blank or unparsable value falls back to 8 and 0.
        val teile = wert.split(":")
        val startStunde = teile.getOrNull(0)?.toIntOrNull()?.coerceIn(0, 23) ?: 8
        val startMinute = teile.getOrNull(1)?.toIntOrNull()?.coerceIn(0, 59) ?: 0
        // The state is remembered inside the if, so it is dropped when the dialog closes and each
        // new opening reseeds it from wert.
        val zeitState = rememberTimePickerState(
            initialHour = startStunde,
            initialMinute = startMinute,
            is24Hour = true
        )
        // Confirming zero-pads both parts, so hour 7 and minute 5 become "07:05". Dismissing or
        // cancelling reports nothing.
        AlertDialog(
            onDismissRequest = { offen = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        onWahl(
                            "%02d:%02d".format(
                                zeitState.hour,
                                zeitState.minute
                            )
                        )
                        offen = false
                    }
                ) { Text(stringResource(R.string.button_uebernehmen)) }
            },
            dismissButton = {
                TextButton(onClick = { offen = false }) { Text(stringResource(R.string.button_abbrechen)) }
            },
            title = { Text(label) },
            text = { TimePicker(state = zeitState) }
        )
    }
}

/**
 * Takes and reports ISO dates (yyyy-MM-dd). When optional is true, a blank value shows the
 * placeholder and the dialog offers a button that reports an empty string.
 */
@Composable
fun DatumFeld(iso: String, label: String, optional: Boolean = false, onWahl: (String) -> Unit) {
    var offen by remember { mutableStateOf(false) }
    // The same overlay pattern as UhrzeitFeld: the disabled field shows the formatted date and the
    // Box catches taps.
    Box(Modifier.fillMaxWidth()) {
        OutlinedTextField(
            value = if (iso.isBlank()) "" else Texte.euro(iso),
            onValueChange = {}, modifier = Modifier.fillMaxWidth(), enabled = false, readOnly = true,
            label = { Text(label) }, placeholder = { if (optional) Text("kein Ende") },
            trailingIcon = { Icon(Icons.Default.DateRange, null) }, singleLine = true)
        // Deckt das gesperrte Feld ab, damit ein Tippen den Dialog öffnet
        Box(Modifier.matchParentSize().clickable { offen = true })
    }
    // All picker state is created inside this block, so every opening starts from the current iso
    // value.
    if (offen) {
        // The picker works with UTC midnight milliseconds, so the date is converted at UTC. A
        // blank or malformed string throws and becomes null, which leaves the picker with no
        // preselected date.
        val start = try {
            LocalDate.parse(iso).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        } catch (e: Exception) {
            null
        }
        // initialSelectedDateMillis is read only when this state is first created, that is, when
        // the dialog opens.
        val datumState = rememberDatePickerState(initialSelectedDateMillis = start)
        // The selection is converted back at UTC, the same offset used when seeding, so the
        // calendar day is unchanged. Confirming without a selection just closes the dialog.
        DatePickerDialog(onDismissRequest = { offen = false }, confirmButton = {
            TextButton(onClick = {
                datumState.selectedDateMillis?.let { onWahl(Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate().toString()) }
                offen = false
            }) { Text("Wählen") }
        }, dismissButton = {
            Row {
                // An empty string stands for no end date; the form later sends null for a blank
                // end.
                if (optional) TextButton(onClick = { onWahl(""); offen = false }) { Text("Ohne Ende") }
                // Cancel closes the dialog without calling onWahl, so the field keeps its value.
                TextButton(onClick = { offen = false }) { Text("Abbrechen") }
            }
        }) { DatePicker(state = datumState, showModeToggle = true) }
    }
}

/**
 * Dismissing by tapping outside or pressing back calls onWeiter too, so every way out of the
 * dialog counts as continuing.
 */
@Composable
fun ErklaerungDialog(titel: String, erklaerung: String, onWeiter: () -> Unit) {
    Dialog(onDismissRequest = onWeiter) {
        Card(shape = RoundedCornerShape(20.dp)) {
            // The column scrolls, so long explanations stay readable on small screens.
            Column(Modifier.verticalScroll(rememberScrollState()).padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(titel, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
                // Only a blank line starts a new Text; single line breaks stay inside their
                // paragraph.
                erklaerung.split("\n\n").forEach { Text(it, style = MaterialTheme.typography.bodyMedium) }
                Row(Modifier.fillMaxWidth()) {
                    Spacer(Modifier.weight(1f))
                    Button(onClick = onWeiter, shape = RoundedCornerShape(14.dp)) { Text("los") }
                }
            }
        }
    }
}

// Earliest non-blank schedule time of the task; "99:99" when there is none, so such tasks sort last.
fun ersteZeit(t: AufgabeE): String {
    // Throws if schedulesJson is not a JSON array; an empty array returns the sentinel unchanged.
    val zeitplan = JSONArray(t.schedulesJson)
    var frueheste = "99:99"
    for (i in 0 until zeitplan.length()) {
        val zeit = zeitplan.getJSONObject(i).optString("time")
        // Comparing strings matches time order only for zero-padded "HH:MM" values, for example
        // "07:30" < "19:00" < "99:99". Blank times are skipped, so they never win.
        if (zeit.isNotBlank() && zeit < frueheste) frueheste = zeit
    }
    return frueheste
}

/**
 * alt null means create mode. fertig is the only way back to the list and is passed on to every
 * action that finishes the form.
 */
@Composable
fun AufgabeFormular(modell: HauptModell, alt: AufgabeE?, fertig: () -> Unit) {
    // Only this parse is keyed on alt. The field states below are seeded once from it and keep their
    // values across recompositions.
    val zeitplanBestehend = remember(alt) { alt?.let { JSONArray(it.schedulesJson) } }
    // Without an existing task the type starts as "medication", matching the first chip.
    var typ by remember { mutableStateOf(alt?.type ?: "medication") }
    var name by remember { mutableStateOf(alt?.name ?: "") }
    var anweisung by remember { mutableStateOf(alt?.instruction ?: "") }
    // The list is never empty at the start: existing times are copied in order, and a new task or
    // one without schedules starts with "08:00". A schedule without a time adds "".
    val zeiten = remember {
        mutableStateListOf<String>().apply {
            if (zeitplanBestehend != null && zeitplanBestehend.length() > 0) {
                for (i in 0 until zeitplanBestehend.length()) add(zeitplanBestehend.getJSONObject(i).optString("time"))
            } else add("08:00")
        }
    }
    // Recurrence, weekdays, grace period and snooze are read from the first schedule only, because
    // saving writes the same values into every schedule.
    var wiederholung by remember { mutableStateOf(zeitplanBestehend?.optJSONObject(0)?.optString("recurrence_type") ?: "daily") }
    val wochentage = remember {
        mutableStateListOf<Int>().apply {
            zeitplanBestehend?.optJSONObject(0)?.optJSONArray("weekdays")?.let { tage ->
                for (i in 0 until tage.length()) add(tage.getInt(i))
            }
        }
    }
    // 30 minutes is the default both when there is no schedule and when the key is missing.
    var karenz by remember { mutableStateOf(zeitplanBestehend?.optJSONObject(0)?.optInt("grace_period_minutes", 30) ?: 30) }
    var verschieben by remember { mutableStateOf(zeitplanBestehend?.optJSONObject(0)?.optBoolean("allow_single_snooze", true) ?: true) }
    // Texte.heuteLokal gets the model's configured time zone, so a new task starts on that zone's
    // current day.
    var beginn by remember { mutableStateOf(alt?.startDate ?: Texte.heuteLokal(modell.einst.zeitzone)) }
    var ende by remember { mutableStateOf(alt?.endDate ?: "") }
    // New tasks default to showing details on the lock screen; an existing task does so only when
    // its level is exactly "name_on_lockscreen".
    var sperrbild by remember { mutableStateOf(alt == null || alt.privacyLevel == "name_on_lockscreen") }
    // The holders are kept as objects, not only as delegated vars, because the coroutine actions
    // receive them and can write an error or busy flag after the click handler has returned.
    val fehlerZustand = remember { mutableStateOf<String?>(null) }
    var fehler by fehlerZustand
    val laeuftZustand = remember { mutableStateOf(false) }
    var laeuft by laeuftZustand
    val loeschenFrageZustand = remember { mutableStateOf(false) }
    var loeschenFrage by loeschenFrageZustand
    // The scope belongs to this composable, so launched actions are cancelled if the form leaves
    // composition.
    val scope = rememberCoroutineScope()

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(if (alt == null) "Neue Aufgabe" else "Aufgabe bearbeiten", style = MaterialTheme.typography.headlineMedium)

        // The type can only be chosen for a new task; editing keeps alt.type.
        if (alt == null) {
            Text("Was möchten Sie anlegen?", style = MaterialTheme.typography.titleMedium)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                listOf("medication" to "Medikament", "blood_pressure" to "Blutdruck", "general" to "Aufgabe").forEach {
                        (key, label) ->
                    FilterChip(
                        selected = typ == key,
                        onClick = {
                            typ = key
                            if (key == "blood_pressure" && name.isBlank()) name = "Blutdruck messen"
                        },
                        label = { Text(label) }
                    )
                }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // Texte.typ(key) supplies the default name for the chosen measurement type.
                listOf("glucose" to "Blutzucker", "weight" to "Gewicht").forEach { (key, label) ->
                    FilterChip(
                        selected = typ == key,
                        onClick = {
                            typ = key
                            if (name.isBlank()) name = Texte.typ(key)
                        },
                        label = { Text(label) }
                    )
                }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // Same prefill rule as the row above.
                listOf("temperature" to "Temperatur", "urine_output" to "Ausscheidung").forEach { (key, label) ->
                    FilterChip(
                        selected = typ == key,
                        onClick = {
                            typ = key
                            if (name.isBlank()) name = Texte.typ(key)
                        },
                        label = { Text(label) }
                    )
                }
            }
        }

        // The label follows the selected type, while the stored value stays whatever was typed.
        OutlinedTextField(
            value = name,
            onValueChange = { name = it },
            label = { Text(if (typ == "medication") "Name des Medikaments" else "Bezeichnung") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
        )
        // The instruction may stay empty; it is trimmed when saving.
        OutlinedTextField(
            value = anweisung,
            onValueChange = { anweisung = it },
            label = {
                Text(if (typ == "medication") "Dosis / Anweisung, z. B. 1 Tablette" else "Anweisung (optional)")
            },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
        )

        Text("Uhrzeiten", style = MaterialTheme.typography.titleMedium)
        // Each row captures its index i, so editing or removing acts on that position in the list.
        zeiten.forEachIndexed { i, zeit ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                UhrzeitFeld(zeit, "Uhrzeit ${i + 1}", Modifier.weight(1f)) { zeiten[i] = it }
                // The remove button is hidden when only one time is left, so the form never drops
                // to zero rows.
                if (zeiten.size > 1) TextButton(onClick = { zeiten.removeAt(i) }) { Text("✖") }
            }
        }
        // At most four times; each added row starts at "20:00".
        if (zeiten.size < 4) TextButton(onClick = { zeiten.add("20:00") }) { Text("+ Weitere Uhrzeit") }

        Text("Wiederholung", style = MaterialTheme.typography.titleMedium)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            listOf("daily" to "Täglich", "weekdays" to "Bestimmte Tage", "weekly" to "Wöchentlich").forEach { (key, label) ->
                FilterChip(selected = wiederholung == key, onClick = { wiederholung = key }, label = { Text(label) })
            }
        }
        // The day chips show for both "weekdays" and "weekly". Days chosen before switching back
        // to daily stay in the list and are still saved.
        if (wiederholung != "daily") {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                // Days are numbered 1 for Monday through 7 for Sunday. The list keeps the order in
                // which days were tapped, and that order is saved as is.
                listOf(1 to "Mo", 2 to "Di", 3 to "Mi", 4 to "Do", 5 to "Fr", 6 to "Sa", 7 to "So").forEach { (n, label) ->
                    FilterChip(
                        selected = wochentage.contains(n),
                        onClick = { if (wochentage.contains(n)) wochentage.remove(n) else wochentage.add(n) },
                        label = { Text(label) }
                    )
                }
            }
        }

        // Each field reports a new value through its callback, which writes it back into this
        // form's state.
        DatumFeld(beginn, "Beginn") { beginn = it }
        // The optional flag lets the user clear the end; an empty ende is sent as null.
        DatumFeld(ende, "Ende (optional)", optional = true) { ende = it }

        // Only four values are offered. A stored value outside them leaves no chip selected but is
        // still saved unchanged.
        Text("Benachrichtigung, wenn nichts bestätigt wird: nach $karenz Minuten", style = MaterialTheme.typography.titleMedium)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            listOf(15, 30, 60, 120).forEach { m ->
                FilterChip(selected = karenz == m, onClick = { karenz = m }, label = { Text("$m") })
            }
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            // This value is written to allow_single_snooze in every schedule.
            Switch(checked = verschieben, onCheckedChange = { verschieben = it })
            Spacer(Modifier.width(8.dp))
            Text("Verschieben um 30 Minuten erlauben (beliebig oft)")
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // On is saved as "name_on_lockscreen" and off as "private".
            Switch(checked = sperrbild, onCheckedChange = { sperrbild = it })
            Spacer(Modifier.width(8.dp))
            Column {
                Text("Name und Dosis auf dem Sperrbildschirm sofort zeigen")
                Text(
                    "Ausgeschaltet steht dort nur „Erinnerung“. In der Vollbild-Erinnerung zeigt ein Tipp beides, ohne Entsperren.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }

        // Shows either a validation message set below or one the launched action writes into
        // fehlerZustand.
        fehler?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyLarge) }

        // While laeuft is true the button shows the waiting label and is disabled.
        GrosserKnopf(if (laeuft) "Bitte warten …" else (if (alt == null) "Anlegen" else "Speichern"), aktiv = !laeuft) {
            // Clears the previous message so only the result of this attempt is shown.
            fehler = null
            if (name.isBlank()) {
                fehler = "Bitte einen Namen eingeben."
                return@GrosserKnopf
            }
            // The pattern checks only the shape, not the ranges, and drops blank entries. A
            // one-digit hour is padded: "8:30" has length 4 and becomes "08:30".
            val gueltigeZeiten = zeiten.filter { it.matches(Regex("^\\d{1,2}:\\d{2}$")) }
                .map { if (it.length == 4) "0$it" else it }
            if (gueltigeZeiten.isEmpty()) {
                fehler = "Bitte mindestens eine Uhrzeit im Format HH:MM."
                return@GrosserKnopf
            }
            // Daily needs no days; the other two rhythms need at least one.
            if (wiederholung != "daily" && wochentage.isEmpty()) {
                fehler = "Bitte Wochentage wählen."
                return@GrosserKnopf
            }

            // Builds one schedule per valid time, each carrying the same recurrence, days, grace
            // period and snooze flag.
            val schedules = JSONArray()
            gueltigeZeiten.forEach { zeit ->
                schedules.put(
                    JSONObject()
                        .put("time", zeit)
                        .put("recurrence_type", wiederholung)
                        .put("weekdays", JSONArray(wochentage.toList()))
                        .put("grace_period_minutes", karenz)
                        .put("allow_single_snooze", verschieben)
                )
            }
            // Putting null under "end_date" removes that key from the org.json object, so a blank
            // end is left out of the body.
            val body = JSONObject()
                .put("type", typ)
                .put("name", name.trim())
                .put("instruction", anweisung.trim())
                .put("start_date", beginn.trim())
                .put("end_date", ende.trim().ifBlank { null })
                .put("privacy_level", if (sperrbild) "name_on_lockscreen" else "private")
                .put("schedules", schedules)
            // Setting this before launching disables the button, so a second tap can't submit
            // twice.
            laeuft = true
            // The save action receives the body, fertig and both state holders, so it can finish
            // the form or report an error and change the busy flag after this lambda has returned.
            scope.launch { aufgabeSpeichernAktion(modell, alt, body, fertig, fehlerZustand, laeuftZustand) }
        }
        // Leaves without saving; any unsaved edits are discarded with the form's state.
        GrosserKnopf("Abbrechen", zweitrangig = true) { fertig() }

        if (alt != null) {
            HorizontalDivider()
            // Only "active" offers pausing. Any other status, including "ended", offers resuming
            // to "active".
            val (knopf, status) = if (alt.status == "active") "Pausieren" to "paused" else "Fortsetzen" to "active"
            GrosserKnopf(knopf, gefahr = true) {
                // This action gets the error holder but no busy flag, so the button stays enabled
                // while it runs.
                scope.launch { aufgabeStatusAktion(modell, alt, status, fertig, fehlerZustand) }
            }
            // Only opens the confirmation dialog; nothing changes until a choice is made there.
            GrosserKnopf("Beenden oder löschen", gefahr = true) { loeschenFrage = true }
        }
        Spacer(Modifier.height(24.dp))
    }

    // The alt != null check lets the dialog's callbacks use alt as non-null.
    if (loeschenFrage && alt != null) {
        // Dismissing or tapping "Zurück" just hides the dialog and leaves the task unchanged.
        AlertDialog(
            onDismissRequest = { loeschenFrage = false },
            title = { Text("Aufgabe beenden") },
            text = { Text("Die bisherigen Quittungen bleiben im Verlauf erhalten.") },
            confirmButton = {
                TextButton(onClick = AufgabeBeendenStarter(scope, modell, alt, fertig, loeschenFrageZustand)) { Text("Ja, beenden") }
            },
            dismissButton = {
                Row {
                    // Both starters get the scope and the dialog's state holder and return the
                    // click handler for their button.
                    TextButton(onClick = AufgabeLoeschenStarter(scope, modell, alt, fertig, loeschenFrageZustand)) { Text("Endgültig löschen") }
                    TextButton(onClick = { loeschenFrage = false }) { Text("Zurück") }
                }
            },
        )
    }
}

// Small state accessors for reading and writing the plan screen's and task form's remembered values.

private fun read_formularText1(state: MutableState<String>): String = state.value

/**
 * Each accessor only reads or writes .value on the holder it is given; none keeps state of its
 * own.
 */
private fun read_formularText2(state: MutableState<String>): String = state.value

private fun read_formularText3(state: MutableState<String>): String = state.value

private fun read_formularText4(state: MutableState<String>): String = state.value

/**
 * Reads the value without subscribing in a composable scope unless it is called from one.
 */
private fun read_formularZahl(state: MutableState<Int>): Int = state.value

private fun write_formularZahl(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun read_formularSchalter1(state: MutableState<Boolean>): Boolean = state.value

private fun write_formularSchalter1(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun read_formularText5(state: MutableState<String>): String = state.value

private fun read_formularText6(state: MutableState<String>): String = state.value

private fun read_formularSchalter2(state: MutableState<Boolean>): Boolean = state.value

private fun write_formularSchalter2(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun read_formularText7(state: MutableState<String>): String = state.value

private fun read_formularSchalter3(state: MutableState<Boolean>): Boolean = state.value

/**
 * internal, unlike the private setters, so it can be called from elsewhere in this module.
 */
internal fun write_formularSchalter3(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun read_formularSchalter4(state: MutableState<Boolean>): Boolean = state.value

internal fun write_formularSchalter4(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Takes a read-only State, since the task list comes from a collected flow rather than from a
 * holder this screen owns.
 */
private fun read_aufgaben(state: State<List<AufgabeE>>): List<AufgabeE> = state.value

internal fun read_zeitzone(state: State<ZoneId>): ZoneId = state.value

/**
 * The holder's type is non-null AufgabeE, unlike the nullable bearbeiten state in PlanScreen.
 */
internal fun write_gewaehlteAufgabe(state: MutableState<AufgabeE>, value: AufgabeE) {
    state.value = value
}

internal fun write_planText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun write_formularText1(state: MutableState<String>, value: String) {
    state.value = value
}

private fun write_formularText2(state: MutableState<String>, value: String) {
    state.value = value
}

private fun write_formularText3(state: MutableState<String>, value: String) {
    state.value = value
}

private fun write_formularText4(state: MutableState<String>, value: String) {
    state.value = value
}

private fun write_formularText5(state: MutableState<String>, value: String) {
    state.value = value
}

private fun write_formularText6(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Like the other setters, it overwrites the value and notifies anything that reads the holder.
 */
internal fun write_formularText7(state: MutableState<String>, value: String) {
    state.value = value
}
