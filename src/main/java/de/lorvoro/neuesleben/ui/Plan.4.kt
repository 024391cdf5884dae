package de.lorvoro.neuesleben.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.lorvoro.neuesleben.daten.AufgabeE
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// Earliest non-blank schedule time of the task; "99:99" when there is none, so such tasks sort last.
fun ersteZeit(t: AufgabeE): String {
    val zeitplan = JSONArray(t.schedulesJson)
    var frueheste = "99:99"
    for (i in 0 until zeitplan.length()) {
        val zeit = zeitplan.getJSONObject(i).optString("time")
        // Plain string comparison gives chronological order only for zero-padded "HH:MM" values.
        // The form pads hours before saving (for example "8:30" becomes "08:30"), so "08:30" sorts
        // before "10:00".
        if (zeit.isNotBlank() && zeit < frueheste) frueheste = zeit
    }
    return frueheste
}

@Composable
fun AufgabeFormular(modell: HauptModell, e: AufgabeE?, fertig: () -> Unit) {
    // Only this parse is keyed on e. The field states below are seeded once from it and keep their
    // values across recompositions.
    val zeitplanBestehend = remember(e) { e?.let { JSONArray(it.schedulesJson) } }
    var typ by remember { mutableStateOf(e?.type ?: "medication") }
    var name by remember { mutableStateOf(e?.name ?: "") }
    var anweisung by remember { mutableStateOf(e?.instruction ?: "") }
    val zeiten = remember {
        mutableStateListOf<String>().apply {
            if (zeitplanBestehend != null && zeitplanBestehend.length() > 0) {
                // Each stored schedule adds one time, in stored order. With no schedules the form
                // starts with a single "08:00".
                for (i in 0 until zeitplanBestehend.length()) add(zeitplanBestehend.getJSONObject(i).optString("time"))
            } else add("08:00")
        }
    }
    // Only the first schedule is read for recurrence and the settings below. This works because
    // saving writes the same values into every schedule.
    var wiederholung by remember { mutableStateOf(zeitplanBestehend?.optJSONObject(0)?.optString("recurrence_type") ?: "daily") }
    val wochentage = remember {
        mutableStateListOf<Int>().apply {
            zeitplanBestehend?.optJSONObject(0)?.optJSONArray("weekdays")?.let { tage ->
                for (i in 0 until tage.length()) add(tage.getInt(i))
            }
        }
    }
    var karenz by remember { mutableStateOf(zeitplanBestehend?.optJSONObject(0)?.optInt("grace_period_minutes", 30) ?: 30) }
    var verschieben by remember { mutableStateOf(zeitplanBestehend?.optJSONObject(0)?.optBoolean("allow_single_snooze", true) ?: true) }
    var beginn by remember { mutableStateOf(e?.startDate ?: Texte.heuteLokal(modell.einst.zeitzone)) }
    var ende by remember { mutableStateOf(e?.endDate ?: "") }
    // New tasks show the name on the lock screen by default. For existing tasks, any privacy level
    // other than "name_on_lockscreen" leaves the switch off.
    var sperrbild by remember { mutableStateOf(e == null || e.privacyLevel == "name_on_lockscreen") }
    var fehler by remember { mutableStateOf<String?>(null) }
    var laeuft by remember { mutableStateOf(false) }
    var loeschenFrage by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(if (e == null) "Neue Aufgabe" else "Aufgabe bearbeiten", style = MaterialTheme.typography.headlineMedium)

        // The type can be chosen only when creating a task. When editing, the stored type is kept.
        if (e == null) {
            Text("Was möchten Sie anlegen?", style = MaterialTheme.typography.titleMedium)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // Picking a type fills in a default name only while the name is blank, so a name
                // the user typed is never overwritten.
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

        OutlinedTextField(
            value = name,
            onValueChange = { name = it },
            label = { Text(if (typ == "medication") "Name des Medikaments" else "Bezeichnung") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
        )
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
        zeiten.forEachIndexed { i, zeit ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Edits and removal go by list position. The closure captures the index from the
                // current composition.
                UhrzeitFeld(zeit, "Uhrzeit ${i + 1}", Modifier.weight(1f)) { zeiten[i] = it }
                if (zeiten.size > 1) TextButton(onClick = { zeiten.removeAt(i) }) { Text("✖") }
            }
        }
        // At most four times are allowed. Each added time starts at "20:00".
        if (zeiten.size < 4) TextButton(onClick = { zeiten.add("20:00") }) { Text("+ Weitere Uhrzeit") }

        Text("Wiederholung", style = MaterialTheme.typography.titleMedium)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            listOf("daily" to "Täglich", "weekdays" to "Bestimmte Tage", "weekly" to "Wöchentlich").forEach { (key, label) ->
                FilterChip(selected = wiederholung == key, onClick = { wiederholung = key }, label = { Text(label) })
            }
        }
        // Both "weekdays" and "weekly" use this day picker, with 1 = Monday through 7 = Sunday.
        // Days chosen earlier stay in the list after switching back to daily and are still written
        // into each schedule.
        if (wiederholung != "daily") {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                listOf(1 to "Mo", 2 to "Di", 3 to "Mi", 4 to "Do", 5 to "Fr", 6 to "Sa", 7 to "So").forEach { (n, label) ->
                    FilterChip(
                        selected = wochentage.contains(n),
                        onClick = { if (wochentage.contains(n)) wochentage.remove(n) else wochentage.add(n) },
                        label = { Text(label) }
                    )
                }
            }
        }

        DatumFeld(beginn, "Beginn") { beginn = it }
        DatumFeld(ende, "Ende (optional)", optional = true) { ende = it }

        Text("Benachrichtigung, wenn nichts bestätigt wird: nach $karenz Minuten", style = MaterialTheme.typography.titleMedium)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            listOf(15, 30, 60, 120).forEach { m ->
                FilterChip(selected = karenz == m, onClick = { karenz = m }, label = { Text("$m") })
            }
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            Switch(checked = verschieben, onCheckedChange = { verschieben = it })
            Spacer(Modifier.width(8.dp))
            Text("Verschieben um 30 Minuten erlauben (beliebig oft)")
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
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

        fehler?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyLarge) }

        GrosserKnopf(if (laeuft) "Bitte warten …" else (if (e == null) "Anlegen" else "Speichern"), aktiv = !laeuft) {
            // The previous error is cleared first, so a message shown after this tap comes only
            // from this attempt.
            fehler = null
            if (name.isBlank()) {
                fehler = "Bitte einen Namen eingeben."
                return@GrosserKnopf
            }
            // Entries that don't match the pattern are dropped silently. The form shows an error
            // only when no valid time is left. Example: ["8:30", "abc"] becomes ["08:30"].
            val gueltigeZeiten = zeiten.filter { it.matches(Regex("^\\d{1,2}:\\d{2}$")) }
                .map { if (it.length == 4) "0$it" else it }
            if (gueltigeZeiten.isEmpty()) {
                fehler = "Bitte mindestens eine Uhrzeit im Format HH:MM."
                return@GrosserKnopf
            }
            // Any recurrence other than daily needs at least one weekday before saving.
            if (wiederholung != "daily" && wochentage.isEmpty()) {
                fehler = "Bitte Wochentage wählen."
                return@GrosserKnopf
            }

            // One schedule object is written per time, and every one gets the same recurrence,
            // weekdays, grace period and snooze flag.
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
            val body = JSONObject()
                .put("type", typ)
                .put("name", name.trim())
                .put("instruction", anweisung.trim())
                .put("start_date", beginn.trim())
                .put("end_date", ende.trim().ifBlank { null })
                .put("privacy_level", if (sperrbild) "name_on_lockscreen" else "private")
                .put("schedules", schedules)
            // Setting this before launching disables the button, so a second tap can't submit
            // twice. It is reset only on failure, because success leaves the form through
            // fertig().
            laeuft = true
            scope.launch {
                try {
                    modell.aufgabeSpeichern(e, body)
                    fertig()
                } catch (ex: Exception) {
                    laeuft = false
                    // A null exception message clears the error text instead of showing one.
                    fehler = ex.message
                }
            }
        }
        GrosserKnopf("Abbrechen", sekundaer = true) { fertig() }

        if (e != null) {
            HorizontalDivider()
            // An active task offers pausing. Any other status offers resuming to "active".
            val (knopf, status) = if (e.status == "active") "Pausieren" to "paused" else "Fortsetzen" to "active"
            GrosserKnopf(knopf, gefahr = true) {
                scope.launch {
                    try {
                        modell.aufgabeStatusSetzen(e, status)
                        fertig()
                    } catch (ex: Exception) {
                        fehler = ex.message
                    }
                }
            }
            GrosserKnopf("Beenden oder löschen", gefahr = true) { loeschenFrage = true }
        }
        Spacer(Modifier.height(24.dp))
    }

    // The e != null check lets the dialog's callbacks use e as non-null.
    if (loeschenFrage && e != null) {
        AlertDialog(
            onDismissRequest = { loeschenFrage = false },
            title = { Text("Aufgabe beenden") },
            text = { Text("Die bisherigen Quittungen bleiben im Verlauf erhalten.") },
            confirmButton = {
                TextButton(onClick = {
                    loeschenFrage = false
                    scope.launch {
                        modell.aufgabeStatusSetzen(e, "ended")
                        fertig()
                    }
                }) { Text("Ja, beenden") }
            },
            dismissButton = {
                Row {
                    // Deleting is offered alongside the dismiss action. Ending keeps the past
                    // confirmations in the history, as the dialog text says.
                    TextButton(onClick = {
                        loeschenFrage = false
                        scope.launch {
                            modell.aufgabeLoeschen(e)
                            fertig()
                        }
                    }) { Text("Endgültig löschen") }
                    TextButton(onClick = { loeschenFrage = false }) { Text("Zurück") }
                }
            },
        )
    }
}
