/*
 * Builds the "today" screen in Compose. HeuteScreen collects the due entries, sync state and tasks
 * from HauptModell, then sorts the entries into groups by status and by comparing scheduledAt with
 * a ticking clock: open now, later today, done today, and older entries that can still be undone.
 * Nullable state variables record which entry or measurement type a dialog is open for. Setting
 * one shows the matching dialog after the LazyColumn, whose callback sends the action through tun
 * or modell.aktion and then clears that state. The day's measurements load through heuteWerteLaden
 * once sync is idle, and again after each save or undo.
 */
package de.lorvoro.neuesleben.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import de.lorvoro.neuesleben.daten.FaelligkeitE
import de.lorvoro.neuesleben.erinnerung.Benachrichtigungen
import de.lorvoro.neuesleben.erinnerung.Lautstaerke
import de.lorvoro.neuesleben.netz.ApiFehler
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Heute: was jetzt ansteht, der Verlauf des Tages und die heute eingetragenen Messwerte.
 */
@Composable
fun HeuteScreen(
    modell: HauptModell,
    snackbar: SnackbarHostState,
    onBenachrichtigungsrecht: () -> Unit = {}
) {
    val ctx = LocalContext.current
    val warm = LocalWarm.current
    val colors = MaterialTheme.colorScheme
    val zone = modell.einst.zeitzone
    val ort by Ortszeit.zone.collectAsStateWithLifecycle()
    val alleFaelligkeiten by modell.faelligkeiten.collectAsStateWithLifecycle()
    val laeuft by modell.syncLaeuft.collectAsStateWithLifecycle()
    val syncFehler by modell.syncFehler.collectAsStateWithLifecycle()
    val aufgaben by modell.aufgaben.collectAsStateWithLifecycle()
    // „jetzt" tickt alle 30 Sekunden, damit eben fällig gewordene Einträge ohne Neustart nach oben rücken.
    val jetzt = produceState(0L) {
        // The first value arrives only after the first 30-second delay, so for the first half
        // minute jetzt is still 0.
        while (true) { delay(30_000); value = System.currentTimeMillis() }
    }.value
    // The tick mainly forces a recomposition at least every 30 seconds; taking the larger value
    // with the real clock gives a correct time even while jetzt is still 0 or already a few
    // seconds stale.
    val jetztEff = maxOf(System.currentTimeMillis(), jetzt)
    // Compared by equality with each entry's localDate, in the time zone from the settings rather
    // than the device zone.
    val heute = Texte.heuteLokal(zone)
    val scope = rememberCoroutineScope()

    // Each of these holds the entry a dialog is open for, and null means closed; the dialog blocks
    // after the LazyColumn read them, and every dialog callback sets its variable back to null.
    var messwertFuer by remember { mutableStateOf<FaelligkeitE?>(null) }
    var nachtragenFuer by remember { mutableStateOf<FaelligkeitE?>(null) }
    var vorabFuer by remember { mutableStateOf<FaelligkeitE?>(null) }
    var zuruecknehmenFuer by remember { mutableStateOf<FaelligkeitE?>(null) }
    // Art des Messwerts, den der gedrückte Knopf eintragen will.
    var messDialog by remember { mutableStateOf<String?>(null) }
    var wertZurueck by remember { mutableStateOf<JSONObject?>(null) }
    // Null means not loaded yet, and an empty list means loaded with nothing to show; in both
    // cases the values section is hidden. These are kept as MutableState objects so that
    // heuteWerteLaden can write them.
    val heuteWerte = remember { mutableStateOf<List<JSONObject>?>(null) }
    val heuteWerteFehler = remember { mutableStateOf(false) }
    // Die Messwerte des Tages werden erst geladen, wenn gerade kein Abgleich läuft.
    LaunchedEffect(alleFaelligkeiten, heute, laeuft) {
        // A change of any key cancels the running effect and starts a new one, so a sync that
        // begins stops a pending load. Key changes within 400 ms end up as a single load.
        if (laeuft) return@LaunchedEffect
        delay(400)
        heuteWerteLaden(modell, heuteWerte, heuteWerteFehler)
    }

    val heuteListe = alleFaelligkeiten.filter { it.localDate == heute }
    // Drawn from all days, not just today. Because && binds tighter than ||, this reads as
    // faellig(status) OR (SCHEDULED AND already due), so yesterday's missed SCHEDULED entry also
    // counts as open.
    val jetztOffen = alleFaelligkeiten
        .filter {
            Texte.faellig(it.status) ||
                it.status == "SCHEDULED" && it.scheduledAt <= jetztEff
        }
        .sortedBy { it.scheduledAt }
    // Only today's entries, and only those strictly in the future; an entry scheduled exactly at
    // jetztEff counts as open, not later.
    val spaeter = heuteListe.filter { it.status == "SCHEDULED" && it.scheduledAt > jetztEff }
        .sortedBy { it.scheduledAt }
    // UNRESOLVED entries are listed with the confirmed ones, so they also leave the open and later
    // groups.
    val erledigt = heuteListe.filter { Texte.bestaetigt(it.status) || it.status == "UNRESOLVED" }
        .sortedBy { it.scheduledAt }
    // Einträge anderer Tage, die sich noch zurücknehmen lassen.
    val frueher = alleFaelligkeiten
        .filter { it.localDate != heute && zuruecknehmbar(it, jetztEff) }
        .sortedBy { it.scheduledAt }
    // The earliest future SCHEDULED entry of any day, or null when none exists; it feeds the alarm
    // hint and the task hint.
    val naechste = alleFaelligkeiten.filter { it.status == "SCHEDULED" && it.scheduledAt > jetztEff }
        .minByOrNull { it.scheduledAt }
    // Cancelled entries don't count toward the total. Example: four entries today, one CANCELLED
    // and two TAKEN_SELF, give 2 of 3.
    val gesamtHeute = heuteListe.count { it.status != "CANCELLED" }
    val heuteHaken = heuteListe.count { it.status in setOf("TAKEN_SELF", "TAKEN_CAREGIVER", "COMPLETED") }
    // First word of the trimmed profile name, so "  Anna Maria " gives "Anna". A null or blank
    // name gives "".
    val vorname = (modell.einst.profilName ?: "").trim().split(" ").firstOrNull().orEmpty()

    // These are only initial values; the loop below keeps them current.
    var benachrichtigungenAn by remember { mutableStateOf(Benachrichtigungen.erlaubt(ctx)) }
    var vollbildAn by remember { mutableStateOf(Benachrichtigungen.vollbildErlaubt(ctx)) }
    var laut by remember { mutableStateOf(Lautstaerke.stand(ctx)) }
    var signal by remember { mutableStateOf(modell.einst.alarmSignal) }
    var naechsterAlarm by remember { mutableStateOf(modell.einst.naechsterAlarm) }
    var aerzteWarten by remember { mutableStateOf(modell.einst.aerzteWarten) }
    // Was sich außerhalb dieses Bildschirms ändern kann, wird alle zwei Sekunden neu gelesen.
    LaunchedEffect(Unit) {
        while (true) {
            benachrichtigungenAn = Benachrichtigungen.erlaubt(ctx)
            vollbildAn = Benachrichtigungen.vollbildErlaubt(ctx)
            laut = Lautstaerke.stand(ctx)
            signal = modell.einst.alarmSignal
            naechsterAlarm = modell.einst.naechsterAlarm
            aerzteWarten = modell.einst.aerzteWarten
            delay(2_000)
        }
    }

    // The order of the items here sets the order on screen: header, hints, open entries, day
    // section, footer, measurements.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 20.dp, top = 16.dp, end = 20.dp, bottom = 24.dp)
    ) {
        item {
            HeuteKopf(
                zone, warm, vorname, gesamtHeute, heuteHaken, colors, ort, laeuft, modell, syncFehler
            )
        }
        // Shown only when notifications are allowed but full-screen ones are not; when
        // notifications are missing entirely, the next hint covers that instead.
        if (benachrichtigungenAn && !vollbildAn) item {
            SignalHinweis(colors, signal, ctx)
        }
        if (!benachrichtigungenAn) item { BenachrichtigungsHinweis(colors, onBenachrichtigungsrecht) }
        // The volume hint only matters for the "ton" signal, and only when its level is not OK.
        if (benachrichtigungenAn && signal == "ton" && laut.stufe != Lautstaerke.Stufe.OK) {
            item { LautstaerkeHinweis(colors, laut, ctx) }
        }
        if (aerzteWarten > 0) {
            item { AerzteHinweis(aerzteWarten, modell) }
        }
        // The callback writes the new value into naechsterAlarm right away, so the hint goes away
        // once that value passes jetztEff, without waiting for the two-second poll.
        if (naechste != null && naechsterAlarm <= jetztEff) {
            item { AlarmHinweis(naechste, scope, ctx, modell, snackbar) { naechsterAlarm = it } }
        }

        // Hidden while a sync runs, so the empty notice does not flash during the first load.
        if (aufgaben.isEmpty() && !laeuft) {
            item { KeinePlaene() }
        }

        // Keying by id keeps each row's composition attached to its entry when the list reorders
        // on a tick.
        items(jetztOffen, key = { it.id }) { f ->
            HeuteEintrag(
                f,
                heute,
                warm,
                colors,
                ort,
                modell,
                scope,
                snackbar,
                onMessen = { messwertFuer = it }
            )
        }
        // When nothing is open but tasks exist, the task hint appears instead of an empty area;
        // naechste may be null here.
        if (jetztOffen.isEmpty() && aufgaben.isNotEmpty()) item {
            AufgabenHinweis(naechste, zone, colors, ort)
        }

        // The section receives all four groups, plus three callbacks that only set dialog state.
        if (heuteListe.isNotEmpty() || frueher.isNotEmpty()) {
            item { TagesKopf(colors) }
            item {
                TagesAbschnitt(
                    frueher, erledigt, jetztOffen, spaeter, heute, jetztEff, zone, ort,
                    { nachtragenFuer = it },
                    { vorabFuer = it },
                    { zuruecknehmenFuer = it }
                )
            }
        }

        item { FussZeile(colors) }

        item { MessungKnopf { messDialog = it } }
        item { MessungLeiste { messDialog = it } }
        // The error text and the list are independent: after a failed reload the older list stays
        // visible under the error.
        if (heuteWerteFehler.value) item { WerteFehler() }
        heuteWerte.value?.takeIf { it.isNotEmpty() }?.let { werte ->
            item { WerteKopf(colors) }
            item { WerteListe(werte, jetztEff, zone, heute, ort, onZurueck = { wertZurueck = it }) }
        }

        item { }
    }

    // Free entry without a due entry: einheit is null, so the dialog picks the default unit for
    // the type. The put of "type" replaces the same key the dialog already set.
    messDialog?.let { typ ->
        MesswertDialog(
            typ, null, onAbbruch = { messDialog = null },
            onSpeichern = { wert ->
                scope.launch {
                    // messDialog is cleared right after the coroutine is launched, so the dialog
                    // closes at once and the result arrives only as a snackbar.
                    try {
                        modell.messwert(wert.put("type", typ))
                        snackbar.showSnackbar("${Texte.typ(typ)} eingetragen.")
                        heuteWerteLaden(modell, heuteWerte, heuteWerteFehler)
                    } catch (e: ApiFehler) {
                        // Only ApiFehler is caught here; any other exception from the coroutine is
                        // not handled.
                        snackbar.showSnackbar(e.message ?: "Nicht gespeichert.")
                    }
                }
                messDialog = null
            }
        )
    }

    // In org.json, isNull is also true when the key is missing, so a value without occurrence_id
    // gets the short text.
    wertZurueck?.let { wert ->
        ZuruecknehmenDialog(
            titel = "Messwert zurücknehmen?",
            text = "${Texte.typ(wert.optString("type"))} ${wert.optString("display")} wird gelöscht" +
                (if (wert.isNull("occurrence_id")) "."
                else ", die Aufgabe ist dann wieder offen.") +
                " Ein schon heruntergeladenes PDF bleibt, wie es ist.",
            onAbbruch = { wertZurueck = null }
        ) {
            scope.launch {
                try {
                    // optLong yields 0 when "id" is missing.
                    modell.messwertZuruecknehmen(wert.optLong("id"))
                    snackbar.showSnackbar("Zurückgenommen.")
                    heuteWerteLaden(modell, heuteWerte, heuteWerteFehler)
                } catch (e: ApiFehler) {
                    snackbar.showSnackbar(e.message ?: "Nicht zurückgenommen.")
                }
            }
            wertZurueck = null
        }
    }

    // The extra sentence appears only for measurement tasks marked COMPLETED, because undoing
    // those also removes the recorded value.
    zuruecknehmenFuer?.let { f ->
        ZuruecknehmenDialog(
            titel = "Bestätigung zurücknehmen?",
            text = "${f.taskName} gilt dann wieder als offen." +
                (if (Texte.istMessung(f.taskType) && f.status == "COMPLETED")
                    " Ein dazu eingetragener Wert wird gelöscht."
                else ""),
            onAbbruch = { zuruecknehmenFuer = null }
        ) {
            // tun sends the "undo" action and reports the result through heuteTunAktion.
            tun(modell, scope, snackbar, f, "undo")
            zuruecknehmenFuer = null
        }
    }

    // Unlike the free entry, this passes the entry's own unit, and it sends the values as a
    // "measurement" action for that entry.
    messwertFuer?.let { f ->
        MesswertDialog(
            f.taskType, f.unit,
            onAbbruch = { messwertFuer = null },
            onSpeichern = { wert ->
                tun(modell, scope, snackbar, f, "measurement", wert)
                messwertFuer = null
            }
        )
    }

    // Late entry with a chosen time: medication becomes "taken" and everything else "completed".
    // The callback is aktionAbgeschlossen rather than the tun path.
    nachtragenFuer?.let { f ->
        NachtragenDialog(
            f, zone, onAbbruch = { nachtragenFuer = null },
            onNachtragen = { local ->
                modell.aktion(
                    f.id,
                    if (f.taskType == "medication") "taken" else "completed",
                    wann = local
                ) { aktionAbgeschlossen(modell, f) }
                nachtragenFuer = null
            }
        )
    }

    vorabFuer?.let { f ->
        val geplant = Ortszeit.klammer(f.scheduledAt, f.timezone, ort)
        VorabDialog(
            f, geplant,
            onAbbruch = { vorabFuer = null },
            onBestaetigen = {
                tun(
                    modell, scope, snackbar, f, if (f.taskType == "medication") "taken" else "completed"
                )
                vorabFuer = null
            }
        )
    }
}

/** Lädt die heute eingetragenen Messwerte neu; ein ApiFehler setzt nur heuteWerteFehler. */
suspend fun heuteWerteLaden(
    modell: HauptModell,
    heuteWerte: MutableState<List<JSONObject>?>,
    heuteWerteFehler: MutableState<Boolean>
) {
    // Turns the JSONArray into a list of JSONObject. On success the error flag is cleared; on
    // ApiFehler the previous list stays and only the flag is set.
    try {
        val arr = modell.messwerteHeute()
        heuteWerte.value = (0 until arr.length()).map { arr.getJSONObject(it) }
        heuteWerteFehler.value = false
    } catch (e: ApiFehler) { heuteWerteFehler.value = true }
}

/** Schickt eine Aktion zur Fälligkeit und meldet sie danach wie heuteTunAktion. */
fun tun(
    modell: HauptModell,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    f: FaelligkeitE,
    aktion: String,
    json: JSONObject? = null
) {
    // The trailing lambda given to modell.aktion launches heuteTunAktion in the screen's scope, so
    // the report can suspend on the snackbar.
    modell.aktion(f.id, aktion, json) {
        scope.launch { heuteTunAktion(aktion, f, snackbar, modell) }
    }
}

/** Noch keine Aufgaben angelegt, und es läuft kein Abgleich. */
@Composable
fun KeinePlaene() {
    Karte {
        Text("Noch keine Aufgaben", style = MaterialTheme.typography.titleMedium)
        Text(
            "Im Reiter „Plan“ können Sie Ihre Einnahmen und Aufgaben anlegen.",
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

/** Die heutigen Messwerte ließen sich nicht laden. */
@Composable
fun WerteFehler() {
    Text(
        "Die heutigen Messwerte konnten nicht geladen werden.",
        color = MaterialTheme.colorScheme.error,
        style = MaterialTheme.typography.bodyMedium
    )
}

/**
 * A warning card with a button. Its text names the entry and time it is given, and onPlanen comes
 * from the caller.
 */
@Composable
fun KeinAlarmKarte(name: String, uhrzeit: String, onPlanen: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    Karte(warnung = true) {
        Text(
            "Keine Erinnerung geplant",
            color = cs.error,
            style = MaterialTheme.typography.titleMedium
        )
        Text(
            "Die nächste Einnahme ist $name um $uhrzeit Uhr, aber auf diesem Handy ist dafür kein Alarm gestellt. " +
                "Nach einem Neustart stellt die App ihn selbst – hier können Sie ihn sofort setzen.",
            style = MaterialTheme.typography.bodyMedium
        )
        Spacer(Modifier.height(10.dp))
        GrosserKnopf("Jetzt einplanen", zweitrangig = true, onClick = onPlanen)
    }
}

/**
 * One row of the day section. Undoable takes priority, then late entry (nachtragbar), then early
 * confirmation; this decides both the tap action and the button label.
 */
@Composable
fun HeuteZeile(
    f: FaelligkeitE,
    jetztMs: Long,
    zone: String,
    ort: ZoneId,
    letzte: Boolean,
    onNachtragen: (FaelligkeitE) -> Unit = {},
    onVorab: (FaelligkeitE) -> Unit = {},
    onZurueck: (FaelligkeitE) -> Unit = {}
) {
    val vorab = vorabBestaetigbar(f, jetztMs)
    val zurueck = zuruecknehmbar(f, jetztMs)
    val hinweis = when {
        zurueck -> null
        grenzeGerissen(f) && Texte.faellig(f.status) -> "Vertrauens\u00adperson informiert"
        vorab -> null
        else -> Texte.statusVon(f)
    }
    // Einträge eines anderen Tages nennen ihr Datum vorn.
    val von = if (f.localDate != Texte.heuteLokal(zone)) "von ${Texte.euro(f.localDate, true)} · " else ""
    // When there is no confirmation text, the detail line falls back to the instruction, prefixed
    // with the date for other days.
    Zeile(
        f.localTime,
        f.taskName,
        von + (Texte.bestaetigtText(f, zone, ort) ?: f.instruction),
        hinweis,
        ampelFarbe(f),
        letzte,
        Ortszeit.text(f.scheduledAt, f.timezone, ort),
        when {
            zurueck -> { { onZurueck(f) } }
            nachtragbar(f) -> { { onNachtragen(f) } }
            vorab -> { { onVorab(f) } }
            else -> null
        },
        3,
        when {
            // Late entries get a tap action but no button, because this label branch has no
            // nachtragbar case.
            zurueck -> { { ZeilenKnopf("rückgängig") } }
            vorab -> {
                { ZeilenKnopf(if (f.taskType == "medication") "jetzt einnehmen" else "jetzt erledigen") }
            }
            else -> null
        }
    )
}

@Composable
fun MesswertDialog(
    typ: String,
    einheit: String?,
    onAbbruch: () -> Unit,
    onSpeichern: (JSONObject) -> Unit
) {
    // The fields are kept as strings so that partial input stays editable; they are parsed only on
    // Speichern.
    var wert by remember { mutableStateOf("") }
    var zweiterWert by remember { mutableStateOf("") }
    var puls by remember { mutableStateOf("") }
    // A unit passed in wins. Otherwise glucose starts at mg/dL and urine output at ml, and every
    // other type at "".
    var unit by remember {
        mutableStateOf(
            einheit ?: when (typ) {
                "glucose" -> "mg/dL"
                "urine_output" -> "ml"
                else -> ""
            }
        )
    }
    var notiz by remember { mutableStateOf("") }
    var fehler by remember { mutableStateOf<String?>(null) }
    val num = KeyboardOptions(keyboardType = KeyboardType.Number)
    AlertDialog(
        onDismissRequest = onAbbruch,
        confirmButton = {
            Button(
                onClick = {
                    val zahl = wert.replace(',', '.').trim().toDoubleOrNull()
                    val zweite = zweiterWert.replace(',', '.').trim().toDoubleOrNull()
                    if (zahl == null || typ == "blood_pressure" && zweite == null) {
                        // A comma counts as the decimal point, so "37,5" becomes 37.5. Blood
                        // pressure needs both values, while an unreadable pulse is simply dropped.
                        fehler = "Bitte einen gültigen Wert eintragen."
                    } else {
                        // value2 and pulse are added only for blood pressure, so a second field
                        // left over from another type is never sent.
                        val json = JSONObject().put("type", typ).put("value", zahl)
                        if (typ == "blood_pressure") {
                            json.put("value2", zweite)
                            puls.replace(',', '.').trim().toDoubleOrNull()?.let { json.put("pulse", it) }
                        }
                        // A blank unit is left out. For example, weight without a passed-in unit
                        // sends no "unit" key.
                        if (unit.isNotBlank()) json.put("unit", unit)
                        if (notiz.isNotBlank()) json.put("note", notiz.trim())
                        fehler = null
                        // The dialog does not close itself; the caller clears its own state inside
                        // onSpeichern.
                        onSpeichern(json)
                    }
                },
                shape = MaterialTheme.shapes.medium
            ) { Text("Speichern") }
        },
        dismissButton = {
            TextButton(onClick = onAbbruch) { Text("Abbrechen") }
        },
        title = { Text("${Texte.typ(typ)} eintragen") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each known type shows its own labelled fields. Any other type also gets a free
                // text field for the unit.
                when (typ) {
                    "blood_pressure" -> {
                        OutlinedTextField(
                            wert, { wert = it }, label = { Text("Oberer Wert") },
                            keyboardOptions = num, singleLine = true
                        )
                        OutlinedTextField(
                            zweiterWert, { zweiterWert = it }, label = { Text("Unterer Wert") },
                            keyboardOptions = num, singleLine = true
                        )
                        OutlinedTextField(
                            puls, { puls = it }, label = { Text("Puls (optional)") },
                            keyboardOptions = num, singleLine = true
                        )
                    }
                    "glucose" -> {
                        OutlinedTextField(
                            wert, { wert = it }, label = { Text("Blutzucker") },
                            keyboardOptions = num, singleLine = true
                        )
                        // The two chips switch between glucose units; which one is selected
                        // follows from the current unit value.
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            FilterChip(
                                selected = unit == "mg/dL",
                                onClick = { unit = "mg/dL" },
                                label = { Text("mg/dL") }
                            )
                            FilterChip(
                                selected = unit == "mmol/L",
                                onClick = { unit = "mmol/L" },
                                label = { Text("mmol/L") }
                            )
                        }
                    }
                    "weight" -> OutlinedTextField(
                        wert, { wert = it }, label = { Text("Gewicht (kg)") },
                        keyboardOptions = num, singleLine = true
                    )
                    "temperature" -> OutlinedTextField(
                        wert, { wert = it }, label = { Text("Temperatur (°C)") },
                        keyboardOptions = num, singleLine = true
                    )
                    "urine_output" -> OutlinedTextField(
                        wert, { wert = it }, label = { Text("Menge (ml)") },
                        keyboardOptions = num, singleLine = true
                    )
                    else -> {
                        OutlinedTextField(
                            wert, { wert = it }, label = { Text("Wert") },
                            keyboardOptions = num, singleLine = true
                        )
                        OutlinedTextField(
                            unit, { unit = it }, label = { Text("Einheit") },
                            singleLine = true
                        )
                    }
                }
                OutlinedTextField(
                    notiz, { notiz = it }, label = { Text("Notiz (optional)") },
                    singleLine = true
                )
                // The error stays visible until a later Speichern passes validation.
                fehler?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        }
    )
}

/** Millisekunden seit 1970 aus einem ISO-Zeitstempel, 0 bei einem unlesbaren Wert. */
internal fun zeitVon(iso: String): Long = try {
    // Any text that Instant.parse rejects yields 0 rather than an exception, and 0 sorts before
    // every real time.
    Instant.parse(iso).toEpochMilli()
} catch (e: Exception) {
    0L
}
