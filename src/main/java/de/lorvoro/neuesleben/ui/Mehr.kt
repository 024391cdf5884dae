/*
 * Builds the settings screen. It shows whether reminders can fire and lets the user fix each
 * missing system permission. It also offers the reminder signal and tone, the light or dark look,
 * trusted people and doctors, and links to pages on the configured server. MehrScreen collects
 * flows from HauptModell and reads values from its einst store. It polls permission and volume
 * state every two seconds into local Compose state, then hands that state to the row helpers
 * below. Each permission row calls a *Recht helper, which opens the matching settings screen where
 * the platform has one and then reports the current state back through a callback. The tone picker
 * result goes through tonWaehlen into the stored tone and bumps a counter that makes the row
 * re-read the tone name.
 */
package de.lorvoro.neuesleben.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.PriorityHigh
import androidx.compose.material.icons.outlined.Alarm
import androidx.compose.material.icons.outlined.BatteryAlert
import androidx.compose.material.icons.outlined.Contrast
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material.icons.outlined.HelpOutline
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Logout
import androidx.compose.material.icons.outlined.MedicalServices
import androidx.compose.material.icons.outlined.MusicNote
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.material.icons.outlined.VolumeUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import de.lorvoro.neuesleben.BuildConfig
import de.lorvoro.neuesleben.daten.KontaktE
import de.lorvoro.neuesleben.erinnerung.Alarmklang
import de.lorvoro.neuesleben.erinnerung.Alarmplaner
import de.lorvoro.neuesleben.erinnerung.Benachrichtigungen
import de.lorvoro.neuesleben.erinnerung.Lautstaerke
import java.time.ZoneId
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray

/**
 * Top-level screen; onBenachrichtigungsrecht is only invoked from the notifications row, and only
 * while notifications are not allowed. Opening the doctors view replaces the whole screen until
 * AerzteScreen calls its close callback.
 */
@Composable
fun MehrScreen(modell: HauptModell, onBenachrichtigungsrecht: () -> Unit) {
    val context = LocalContext.current
    val scheme = MaterialTheme.colorScheme
    val kontakte by modell.kontakte.collectAsStateWithLifecycle()
    val offeneAktionen by modell.offeneAktionen.collectAsStateWithLifecycle()
    val syncStand by modell.syncStand.collectAsStateWithLifecycle()
    val syncFehler by modell.syncFehler.collectAsStateWithLifecycle()
    val dunkel by ThemaModus.dunkel.collectAsStateWithLifecycle()
    // Read directly from einst on each recomposition rather than collected, so it only changes on
    // screen when something else triggers a recomposition.
    val zone = modell.einst.zeitzone
    val ortzeit by Ortszeit.zone.collectAsStateWithLifecycle()

    // Each flag starts from a direct read and is then refreshed by the polling loop below, so
    // changes made in system settings show up within about two seconds after the user returns.
    var benachrichtigungOk by remember { mutableStateOf(Benachrichtigungen.erlaubt(context)) }
    var exaktOk by remember { mutableStateOf(Alarmplaner.exaktErlaubt(context)) }
    var vollbildOk by remember { mutableStateOf(Benachrichtigungen.vollbildErlaubt(context)) }
    var akkuOk by remember { mutableStateOf(akkuAusgenommen(context)) }
    var kanalOk by remember { mutableStateOf(Benachrichtigungen.kanalWichtigGenug(context)) }
    var lautStand by remember { mutableStateOf(Lautstaerke.stand(context)) }
    // Not polled: signal changes only through the SignalWahl callback, which writes both this
    // state and einst.alarmSignal.
    var signal by remember { mutableStateOf(modell.einst.alarmSignal) }
    var protokoll by remember { mutableStateOf(modell.einst.alarmProtokoll) }
    var aerzteWarten by remember { mutableStateOf(modell.einst.aerzteWarten) }
    var aerzteAktiv by remember { mutableStateOf(modell.einst.aerzteAktiv) }
    // Freigaben und Einstellungen alle zwei Sekunden neu einlesen.
    LaunchedEffect(Unit) {
        // Runs until the effect leaves composition; delay is cancellable, so leaving the screen
        // stops the loop. The effect is called before the early return for the doctors view, so
        // polling keeps going while that view is shown.
        while (true) {
            benachrichtigungOk = Benachrichtigungen.erlaubt(context)
            exaktOk = Alarmplaner.exaktErlaubt(context)
            vollbildOk = Benachrichtigungen.vollbildErlaubt(context)
            akkuOk = akkuAusgenommen(context)
            kanalOk = Benachrichtigungen.kanalWichtigGenug(context)
            lautStand = Lautstaerke.stand(context)
            protokoll = modell.einst.alarmProtokoll
            aerzteWarten = modell.einst.aerzteWarten
            aerzteAktiv = modell.einst.aerzteAktiv
            delay(2_000)
        }
    }
    var personenOffen by remember { mutableStateOf(false) }
    // Saveable, unlike the other toggles, so an open doctors view survives activity recreation
    // while the expanded panels reset to closed.
    var aerzteOffen by rememberSaveable { mutableStateOf(false) }
    var abmeldenFrage by remember { mutableStateOf(false) }
    var alarmOffen by remember { mutableStateOf(false) }
    var protokollOffen by remember { mutableStateOf(false) }

    // Ein Sprung von außen öffnet direkt die Ärzte-Verwaltung.
    val sprungAerzte by modell.sprungAerzte.collectAsStateWithLifecycle()
    // Keyed on the flag so each external jump runs this once. Resetting the flag to false makes
    // the following relaunch a no-op and lets the next jump fire again.
    LaunchedEffect(sprungAerzte) {
        if (sprungAerzte) { aerzteOffen = true; modell.sprungAerzte.value = false }
    }
    // Scope of this composition; the update check launched from the version row is cancelled if
    // the screen leaves composition.
    val scope = rememberCoroutineScope()

    // Die Lautstärke zählt nur, wenn das Signal Ton nutzt.
    val tonAn = signal == "ton"
    // Example: signal "vibration" gives tonAn = false, so lautOk is true even when lautStand.stufe
    // is not OK.
    val lautOk = !tonAn || lautStand.stufe == Lautstaerke.Stufe.OK
    // All six checks must hold for the green "ready" card; any single false switches the card,
    // icon and headline to the tertiary warning look.
    val alleBereit = benachrichtigungOk && exaktOk && vollbildOk && akkuOk && kanalOk && lautOk
    // A value above 0 means an alarm is planned; 0 or less yields "Kein Alarm geplant".
    val naechsterAlarm = modell.einst.naechsterAlarm

    // Early return: nothing below is composed while the doctors view is open, including the logout
    // dialog.
    if (aerzteOffen) {
        AerzteScreen(modell, { aerzteOffen = false })
        return
    }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(start = 20.dp, end = 20.dp, top = 16.dp, bottom = 24.dp)
    ) {
        Text("Mehr", style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(12.dp))

        Surface(
            modifier = Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.large,
            color = if (alleBereit) scheme.primaryContainer else scheme.tertiaryContainer,
            contentColor = if (alleBereit) scheme.onPrimaryContainer else scheme.onTertiaryContainer,
        ) {
            Row(
                Modifier.padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .clip(RoundedCornerShape(50))
                        .background(if (alleBereit) scheme.primary else scheme.tertiary),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        if (alleBereit) Icons.Filled.Check else Icons.Filled.PriorityHigh,
                        contentDescription = null,
                        tint = if (alleBereit) scheme.onPrimary else Color.White,
                    )
                }
                Column(Modifier.weight(1f)) {
                    Text(
                        if (alleBereit) "Erinnerungen sind bereit" else "Bitte Freigaben prüfen",
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // Ortszeit.klammer gets the stored zone and the current local zone, so it can
                    // add a second time for the device's own zone next to the app zone.
                    val wann = if (naechsterAlarm > 0)
                        "Nächster Alarm ${Texte.datumZeit(naechsterAlarm, zone)}${Ortszeit.klammer(naechsterAlarm, zone, ortzeit)}"
                    else "Kein Alarm geplant"
                    // syncStand of 0 or less means no sync has happened yet and shows "noch nie".
                    Text("$wann · zuletzt synchronisiert ${if (syncStand > 0)
                        Texte.zeit(syncStand, zone) + Ortszeit.klammer(syncStand, zone, ortzeit)
                    else "noch nie"}",
                        style = MaterialTheme.typography.bodyMedium)
                    // Shown only while an error text is present, capped at two lines so a long
                    // server message cannot push the rest of the card down.
                    syncFehler?.let {
                        Text("Zuletzt fehlgeschlagen: $it", style = MaterialTheme.typography.bodyMedium, maxLines = 2,
                            overflow = TextOverflow.Ellipsis)
                    }
                    // Pending confirmations are counted here and again in the logout dialog, which
                    // warns that they would be lost.
                    if (offeneAktionen > 0) Text("$offeneAktionen Bestätigung(en) warten auf Übertragung.", style = MaterialTheme.typography.bodyMedium)
                }
            }
        }

        Spacer(Modifier.height(6.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Starts the test alarm in the model and posts a toast-like message text through
            // modell.meldung; the timings in the text are not computed here.
            GrosserKnopf("Testalarm (5 s)", Modifier.weight(1f), twoLine = true) {
                modell.testalarm(); modell.meldung.value =
                "Testalarm in 5 Sekunden, Nachfass-Probe 20 Sekunden später – auch bei gesperrtem Bildschirm." }
            GrosserKnopf("Synchronisieren", Modifier.weight(1f), twoLine = true) { modell.synchronisieren() }
        }

        Gruppe("Erinnerungen") {
            // When permission is already granted the click does nothing, since the callback only
            // asks for it while it is missing.
            SymbolZeile(Icons.Outlined.Notifications, "Benachrichtigungen",
                if (benachrichtigungOk) "erlaubt" else "nicht erlaubt – ohne sie gibt es keinen Alarm",
                ok = benachrichtigungOk) { if (!benachrichtigungOk) onBenachrichtigungsrecht() }
            SymbolZeile(Icons.Outlined.Alarm, "Exakte Alarme",
                if (exaktOk) "erlaubt" else "nicht erlaubt – Erinnerungen kämen verspätet",
                ok = exaktOk) { exakteRecht(context) { exaktOk = it } }
            SymbolZeile(Icons.Outlined.PhoneAndroid, "Vollbild-Erinnerung",
                if (vollbildOk) "erlaubt · Wecker-Ansicht" else "nicht erlaubt – Bildschirm bleibt dunkel",
                ok = vollbildOk) { vollbildRecht(context) { vollbildOk = it } }
            SymbolZeile(Icons.Outlined.BatteryAlert, "Akku-Optimierung",
                if (akkuOk) "für diese App aus" else "noch aktiv – bitte ausschalten",
                ok = akkuOk) { akkuRecht(context) { akkuOk = it } }
            SymbolZeile(Icons.Outlined.NotificationsActive, "Erinnerungskanal",
                if (kanalOk) "hohe Wichtigkeit · Vollbild und Ton" else "Wichtigkeit gesenkt – Erinnerungen wären lautlos",
                ok = kanalOk) { kanalRecht(context) { kanalOk = it } }
            // ok is null when the tone is not used, and pfeil stays false, so this row then shows
            // neither a check, a pill nor an arrow. The detail has three cases: tone off, volume
            // fine with its percentage, or too quiet with the hint text from Lautstaerke.
            SymbolZeile(Icons.Outlined.VolumeUp, "Wecker-Lautstärke",
                when {
                    !tonAn -> "wird nicht genutzt – die Erinnerung ist stumm gestellt"
                    lautOk -> "${lautStand.prozent} % · die Erinnerung folgt dieser Lautstärke"
                    else -> "${Lautstaerke.text(lautStand)} Antippen zum Erhöhen."
                },
                ok = if (tonAn) lautOk else null,
                onClick = { lautstaerkeRecht(context, tonAn, lautOk) { lautStand = it } })
            var tonWahlZaehler by remember { mutableStateOf(0) } // zählt nach Ton- oder Signalwahl hoch, damit der Tonname neu gelesen wird
            // Each change of tonWahlZaehler gives this call a new identity. Anything it remembers is
            // thrown away and built again, which re-reads the tone name.
            val ton = key(tonWahlZaehler) { tonName(context, modell.einst.alarmTon) }
            // Signalwahl klappt an Ort und Stelle auf.
            SymbolZeile(Icons.Outlined.MusicNote, "Erinnerungssignal", key(signal) { signalDetail(signal, ton) },
                ok = null, pfeil = true, letzte = false, onClick = { alarmOffen = !alarmOffen })
            // Expanded signal panel; the composables inside, including the picker launcher and the
            // dauerklingeln state, exist only while it is open.
            if (alarmOffen) Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                // Choosing a signal updates local state and the stored setting, then bumps
                // tonWahlZaehler so the collapsed row re-reads its tone text.
                SignalWahl(signal, vollbildOk, { vollbildErlauben(context) },
                    { signal = it; modell.einst.alarmSignal = it; tonWahlZaehler++ })
                Spacer(Modifier.height(6.dp))
                // Registered inside the open panel; the result handler stores the picked tone
                // through tonWaehlen, which returns early on a cancelled pick.
                val tonWahl = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
                    // tonWahlZaehler is bumped after handling the picker result, so the row shows the
                    // newly chosen tone.
                    tonWaehlen(modell, context, it); tonWahlZaehler++
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    GrosserKnopf("Ton wählen", Modifier.weight(1f), tonAn, twoLine = true) {
                        // Preselects the currently stored tone in the system picker; with no
                        // stored tone the existing-URI extra is null.
                        tonWahl.launch(Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                            .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM)
                            .putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, modell.einst.alarmTon?.let(Uri::parse)))
                    }
                    GrosserKnopf(if (tonAn) "Probe hören" else "Probe spüren", Modifier.weight(1f),
                        signal != "bildschirm", twoLine = true) { signalProbe(context) }
                }
                // Remembered inside the panel, so closing and reopening it re-reads
                // alarmDauerklingeln from einst. Each toggle writes both the local state and the
                // stored setting.
                var dauerklingeln by remember { mutableStateOf(modell.einst.alarmDauerklingeln) }
                Schalter(if (tonAn) "Klingeln, bis ich reagiere (höchstens 5 Min je Runde)"
                         else "Erinnern, bis ich reagiere (höchstens 5 Min je Runde)", dauerklingeln) {
                    dauerklingeln = it; modell.einst.alarmDauerklingeln = it
                }
            }
            // Neueste Zeile als Untertitel, aufgeklappt das ganze Protokoll.
            val zeilen = protokoll
            // letzte is the inverse of protokollOffen, so the divider under this row appears only
            // when the log expands beneath it.
            SymbolZeile(Icons.Outlined.History, "Letzte Erinnerungen", zeilen.firstOrNull() ?: "noch keine Erinnerung ausgelöst",
                ok = null, pfeil = true, letzte = !protokollOffen,
                onClick = { protokollOffen = !protokollOffen })
            if (protokollOffen) Column(Modifier.padding(start = 16.dp, end = 16.dp, bottom = 12.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("Vollbild = Wecker-Ansicht über dem Sperrbildschirm · Meldung mit Knöpfen = " +
                    "Benachrichtigung bei entsperrtem Gerät. Ton und Vibration kommen aus dem " +
                    "Erinnerungsdienst: bis zur Reaktion, höchstens 5 Minuten je Runde, auch unter einem " +
                    "laufenden Wecker.",
                    style = MaterialTheme.typography.bodyMedium, color = scheme.onSurfaceVariant)
                // The explanation text above is always shown; this placeholder only replaces the
                // log lines while the log is empty.
                if (zeilen.isEmpty())
                    Text("Noch nichts protokolliert – der Testalarm oben schreibt die ersten Zeilen.",
                        style = MaterialTheme.typography.bodyMedium)
                zeilen.forEach { Text(it, style = MaterialTheme.typography.bodyMedium) }
            }
        }

        Gruppe("Darstellung") {
            Row(
                Modifier.padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                IconKreis(Icons.Outlined.Contrast)
                Column(Modifier.weight(1f)) {
                    Text("Erscheinungsbild", style = MaterialTheme.typography.titleMedium)
                    Text(
                        if (dunkel) "Dunkel & kontrastreich" else "Hell & warm",
                        color = scheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            Row(
                Modifier.padding(start = 16.dp, end = 16.dp, bottom = 14.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Both buttons only call modell.setDunkel; the highlighted one follows the
                // collected ThemaModus.dunkel flow, not local state.
                ModusKnopf("Hell", !dunkel, Modifier.weight(1f)) { modell.setDunkel(false) }
                ModusKnopf("Dunkel", dunkel, Modifier.weight(1f)) { modell.setDunkel(true) }
            }
        }

        Gruppe("Menschen") {
            // An empty contact list gives an empty string, which ifBlank turns into the "noch
            // niemand eingetragen" hint.
            val namen = kontakte.joinToString(", ") { it.name }
            SymbolZeile(Icons.Outlined.People, "Vertrauenspersonen",
                namen.ifBlank { "noch niemand eingetragen" }, ok = null, pfeil = true, letzte = false,
                onClick = { personenOffen = !personenOffen })
            if (personenOffen) Column(Modifier.padding(start = 16.dp, end = 16.dp, bottom = 12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)) {
                if (kontakte.isEmpty())
                    Text("Vertrauenspersonen legen Sie im Portal an – dort auch Rechte, Einwilligung und Testanruf.",
                        style = MaterialTheme.typography.bodyMedium)
                kontakte.forEach { k ->
                    val rechte = JSONArray(k.permissionsJson)
                    // Blank text and the literal strings "0" and "null" count as no role. Example:
                    // relationship "null" gives a line without parentheses, just name and status
                    // label.
                    val rolle = k.relationship?.takeIf { it.isNotBlank() && it != "0" && it != "null" }
                    Text("${k.name}${rolle?.let { " ($it)" } ?: ""} · ${k.statusLabel}",
                        style = MaterialTheme.typography.bodyLarge)
                    // Rechte der Person, nur zur Anzeige.
                    Text((0 until rechte.length()).joinToString(", ") { i -> rechtText(rechte.getString(i)) },
                        color = scheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                }
                GrosserKnopf("Im Portal verwalten", twoLine = true) { mehrScreenOeffnen(context, modell, "/") }
            }
            // Positional arguments: ok = null, pfeil = true, letzte = false, and warnung is true
            // while doctors are waiting, which tints the detail text in the tertiary color.
            SymbolZeile(Icons.Outlined.MedicalServices, "Ärztinnen und Ärzte",
                aerzteDetail(aerzteWarten, aerzteAktiv), null, true, false,
                aerzteWarten > 0) { aerzteOffen = !aerzteOffen }
            SymbolZeile(Icons.Outlined.Forum, "Kommunikation", "Wer wann per E-Mail oder Anruf informiert wird – im Portal",
                ok = null, pfeil = true, letzte = true) { mehrScreenOeffnen(context, modell, "/") }
        }

        Gruppe("Konto") {
            // Falls back to "Konto" when the profile name is null or blank, and to an empty detail
            // line when no email is stored.
            SymbolZeile(Icons.Outlined.Person, modell.einst.profilName?.takeIf { it.isNotBlank() } ?: "Konto",
                modell.einst.email ?: "", ok = null, pfeil = true) { mehrScreenOeffnen(context, modell, "/konto") }
            SymbolZeile(Icons.Outlined.Logout, "Abmelden", "Danach gibt es auf diesem Gerät keine Erinnerungen mehr",
                ok = null, letzte = true) { abmeldenFrage = true }
        }

        Gruppe("Hilfe & Rechtliches") {
            SymbolZeile(Icons.Outlined.HelpOutline, "Hilfe", "Anleitung im Portal", ok = null, pfeil = true) { mehrScreenOeffnen(context, modell, "/hilfe") }
            SymbolZeile(Icons.Outlined.Shield, "Datenschutz und Impressum",
                "Neues Leben ist eine Erinnerungshilfe – kein Notrufsystem. Im Notfall 112.", ok = null,
                pfeil = true) { mehrScreenOeffnen(context, modell, "/datenschutz") }
            // The update check runs in the composition scope, so the click returns at once and the
            // check is cancelled if the screen goes away.
            SymbolZeile(Icons.Outlined.SystemUpdate, "Version ${BuildConfig.VERSION_NAME}", "Nach Updates suchen",
                ok = null, letzte = true) { scope.launch { modell.pruefeUpdate(context) } }
        }

        Spacer(Modifier.height(16.dp))
    }

    // Composed after the scrolling column, outside it. Dismissing or "Abbrechen" only closes the
    // dialog; "Abmelden" closes it and then calls modell.abmelden. The text switches to a warning
    // about unsent confirmations whenever offeneAktionen is above 0.
    if (abmeldenFrage) AlertDialog(
        onDismissRequest = { abmeldenFrage = false },
        confirmButton = { TextButton(onClick = { abmeldenFrage = false; modell.abmelden() }) { Text("Abmelden") } },
        dismissButton = { TextButton(onClick = { abmeldenFrage = false }) { Text("Abbrechen") } },
        title = { Text("Abmelden?") },
        text = {
            val offen = offeneAktionen
            Text(
                if (offen > 0) "$offen Bestätigung(en) sind noch nicht übertragen und gehen verloren. Erst synchronisieren?"
                else "Nach dem Abmelden gibt es auf diesem Gerät keine Erinnerungen mehr. Der Server benachrichtigt weiterhin nach Ihren Regeln."
            )
        },
    )
}

/**
 * Section header plus card. Karte gets innen = 0.dp, and the rows inside add their own 16 dp
 * padding so dividers and click areas reach the card edges.
 */
@Composable
private fun Gruppe(titel: String, inhalt: @Composable ColumnScope.() -> Unit) {
    Spacer(Modifier.height(16.dp))
    Kicker(titel, farbe = MaterialTheme.colorScheme.onSurfaceVariant)
    Spacer(Modifier.height(6.dp))
    Karte(innen = 0.dp, inhalt = inhalt)
}

/** Symbol in einem getönten Kreis. */
@Composable
private fun IconKreis(
    vector: ImageVector,
    farbe: Color = MaterialTheme.colorScheme.surfaceVariant,
    tint: Color = MaterialTheme.colorScheme.onSurface
) {
    Box(
        Modifier.size(40.dp).clip(MaterialTheme.shapes.medium).background(farbe),
        contentAlignment = Alignment.Center
    ) {
        Icon(vector, null, Modifier.size(22.dp), tint = tint)
    }
}

/** Ob die App von der Akku-Optimierung ausgenommen ist. */
private fun akkuAusgenommen(context: Context): Boolean =
    context.getSystemService(PowerManager::class.java)!!.isIgnoringBatteryOptimizations(context.packageName)

/** Öffnet einen Pfad auf dem eingestellten Server. */
internal fun mehrScreenOeffnen(context: Context, modell: HauptModell, pfad: String) {
    // The path is appended to einst.server as plain text, so "/konto" with a server value without
    // a trailing slash forms the full address; ACTION_VIEW lets the system choose the app that
    // opens it.
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(modell.einst.server + pfad)))
}

// A list row with an icon, title, detail and an optional status marker.
@Composable
private fun SymbolZeile(
    icon: ImageVector,
    titel: String,
    detail: String,
    ok: Boolean?,
    pfeil: Boolean = false,
    letzte: Boolean = false,
    warnung: Boolean = false,
    onClick: () -> Unit
) {
    // ok has three states: true shows a check, false shows an "Aus" pill and warning-colored
    // detail, and null shows only the arrow when pfeil is set.
    val colorScheme = MaterialTheme.colorScheme
    Column(
        Modifier.fillMaxWidth().clickable(onClick = onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            IconKreis(icon)
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    titel,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.titleMedium
                )
                // The detail turns tertiary when ok is false or warnung is set; a null ok with
                // warnung false keeps the muted color.
                Text(
                    detail,
                    color = if (ok
                        == false || warnung
                    ) colorScheme.tertiary else colorScheme.onSurfaceVariant,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            // Status marker: check when on, pill when off, otherwise an optional arrow
            when {
                // Order matters: ok is tested before pfeil, so a row with both a status and pfeil
                // set shows only the status marker.
                ok == true ->
                    Box(
                        Modifier.size(26.dp).clip(RoundedCornerShape(50)).background(colorScheme.primary),
                        contentAlignment = Alignment.Center
                    ) { Icon(Icons.Default.Check, null, Modifier.size(16.dp), tint = colorScheme.onPrimary) }

                ok == false ->
                    StatusPille("Aus", colorScheme.tertiaryContainer,
                        colorScheme.onTertiaryContainer)

                pfeil -> Icon(Icons.Default.ChevronRight, null, tint = colorScheme.outline)
            }
        }
        // The divider inset of 68 dp is 16 dp row padding plus the 40 dp icon circle plus 12 dp
        // spacing, so it starts under the text column, not under the icon.
        if (!letzte) HorizontalDivider(
            Modifier.padding(start = 68.dp),
            color = colorScheme.outlineVariant
        )
    }
}

private val kategorien = listOf("Immer gültig", "Arbeiten", "Lernen", "Pflichten & Reinigung", "Meditationen", "Maßnahmen", "Verhalten", "Mantra")
private val zeitModi = listOf("Frei (heute)", "Swami-Regel", "Mehr als anfangs")
private val leereListe: StateFlow<List<Nothing>> = MutableStateFlow(emptyList())

/**
 * Only the Switch reacts to taps; the label beside it takes the remaining width but is not
 * clickable.
 */
@Composable
private fun Schalter(text: String, an: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
        Switch(checked = an, onCheckedChange = onChange)
    }
}

/**
 * Segmented-style button; the active one takes the primary colors, and the minimum height of 48 dp
 * keeps it an easy tap target.
 */
@Composable
private fun ModusKnopf(text: String, aktiv: Boolean, modifier: Modifier, onClick: () -> Unit) {
    Surface(
        modifier = modifier.heightIn(min = 48.dp),
        onClick = onClick,
        shape = MaterialTheme.shapes.medium,
        color = if (aktiv) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant,
        contentColor = if (aktiv) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface,
    ) {
        Box(contentAlignment = Alignment.Center) {
            Text(text, style = MaterialTheme.typography.labelLarge)
        }
    }
}

/**
 * Public radio list for the three signal values; onWahl gets the chosen value string, and
 * onErlauben defaults to doing nothing.
 */
@Composable
fun SignalWahl(
    signal: String, vollbildOk: Boolean,
    onErlauben: () -> Unit = {}, onWahl: (String) -> Unit
) {
    val colorScheme = MaterialTheme.colorScheme
    Text("Signal der Erinnerung", style = MaterialTheme.typography.titleMedium)
    Column(Modifier.selectableGroup()) {
        // A signal value outside these three strings leaves every radio button unselected.
        listOf("ton", "vibration", "bildschirm").forEach { wahl ->
            val aktiv = signal == wahl
            // The whole row is the selectable element with the radio-button role; the RadioButton
            // itself gets onClick = null so taps and accessibility go through the row.
            Row(
                Modifier.fillMaxWidth().heightIn(min = 52.dp).selectable(aktiv, role = Role.RadioButton) { onWahl(wahl) },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                RadioButton(selected = aktiv, onClick = null)
                Column(Modifier.weight(1f).padding(vertical = 4.dp)) {
                    Text(signalName(wahl), style = MaterialTheme.typography.bodyLarge)
                    Text(signalErklaerung(wahl), style = MaterialTheme.typography.bodyMedium, color = colorScheme.onSurfaceVariant)
                }
            }
        }
    }

    // Ohne Ton braucht die Erinnerung die Vollbild-Erlaubnis, sonst bleibt nur ein stummer Eintrag
    if (signal != "ton" && !vollbildOk) {
        // Shown for "vibration" and "bildschirm", and for any other non-"ton" value, whenever the
        // full-screen permission is missing.
        Surface(
            Modifier.fillMaxWidth().padding(top = 4.dp),
            shape = MaterialTheme.shapes.medium,
            color = colorScheme.tertiaryContainer,
            contentColor = colorScheme.onTertiaryContainer
        ) {
            Column(Modifier.padding(14.dp)) {
                Text("Vollbild-Erinnerung ist nicht erlaubt", style = MaterialTheme.typography.titleMedium)
                Text("Ohne Ton bleibt davon nichts übrig: Der Bildschirm geht nicht an, es kommt nur ein stummer Eintrag in der Leiste.", style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(8.dp))
                GrosserKnopf("Jetzt erlauben", onClick = onErlauben)
            }
        }
    }
}

/**
 * Any value other than "vibration" or "bildschirm", including "ton", maps to the
 * tone-and-vibration label; signalErklaerung and signalDetail use the same fallback.
 */
fun signalName(s: String) = when (s) {
    "vibration" -> "Nur Vibration"
    "bildschirm" -> "Nur Bildschirm"
    else -> "Ton und Vibration"
}

private fun signalErklaerung(s: String) = when (s) {
    "vibration" -> "Kein Ton. Das Handy vibriert, der Bildschirm geht an."
    "bildschirm" -> "Kein Ton, keine Vibration. Nur der Bildschirm geht an."
    else -> "Weckerton in der eingestellten Lautstärke, dazu Vibration."
}

/**
 * tonText is only used in the tone case; for the two silent signals the tone name is ignored.
 */
fun signalDetail(signal: String, tonText: String) = when (signal) {
    "vibration" -> "Nur Vibration · kein Ton"
    "bildschirm" -> "Nur Bildschirm · kein Ton, keine Vibration"
    else -> "$tonText · mit Vibration"
}

/** Titel des gewählten Tons; ohne Uri der Standard-Alarmton, bei Fehlern ein fester Name. */
fun tonName(ctx: Context, uri: String?): String = try {
    // A null stored tone means the system default alarm tone.
    val u = uri?.let { Uri.parse(it) } ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
    // A null ringtone or title, or any exception from parsing or lookup, ends in the
    // "Standard-Alarm" fallback through the elvis after the try.
    RingtoneManager.getRingtone(ctx, u)?.getTitle(ctx)
} catch (e: Exception) {
    null
} ?: "Standard-Alarm"

/**
 * Unknown permission keys are shown unchanged, so new server-side keys still appear as raw text.
 */
internal fun rechtText(p: String) = when (p) {
    "measurement.record" -> "Messwerte erfassen"
    "alerts.receive" -> "Benachrichtigungen"
    "case.accept" -> "„Ich kümmere mich“"
    "intake.record" -> "Einnahme bestätigen"
    "plan.read" -> "Plan sehen"
    "plan.write" -> "Plan ändern"
    "history.read" -> "Verlauf sehen"
    else -> p
}

private fun readKontakte(s: State<List<KontaktE>>) = s.value

private fun readInt(s: State<Int>) = s.value

private fun readLong(s: State<Long>) = s.value

private fun readText(s: State<String>) = s.value

private fun readFlag(s: State<Boolean>) = s.value

private fun readZone(s: State<ZoneId>) = s.value

internal fun updateStand(s: MutableState<Lautstaerke.Stand>, v: Lautstaerke.Stand) {
    s.value = v
}

internal fun updateText(s: MutableState<String>, v: String) {
    s.value = v
}

private fun updateNames(s: MutableState<List<String>>, v: List<String>) {
    s.value = v
}

private fun readOtherFlag(s: State<Boolean>) = s.value

/** Öffnet die Einstellung für exakte Alarme und meldet danach den Stand. */
private fun exakteRecht(context: Context, stand: (Boolean) -> Unit) {
    // Before API 31 exact alarms need no permission and there is no such screen.
    if (Build.VERSION.SDK_INT >= 31) context.startActivity(
        Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:${context.packageName}")))
    // startActivity only starts the settings screen and returns before the user acts, so this
    // reading reflects the moment of the call; the polling loop in MehrScreen catches the change
    // after the user comes back.
    stand(Alarmplaner.exaktErlaubt(context))
}

/** Öffnet die Einstellung für Vollbild-Benachrichtigungen und meldet danach den Stand. */
private fun vollbildRecht(context: Context, stand: (Boolean) -> Unit) {
    // This settings screen exists only from API 34 on; before that full-screen is always allowed.
    if (Build.VERSION.SDK_INT >= 34) context.startActivity(
        Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, Uri.parse("package:${context.packageName}")))
    // On API levels below 34 no screen opens and only the current state is reported.
    stand(Benachrichtigungen.vollbildErlaubt(context))
}

/** Bittet um die Ausnahme von der Akku-Optimierung und meldet danach den Stand. */
private fun akkuRecht(context: Context, stand: (Boolean) -> Unit) {
    // No API check here, unlike the exact-alarm and full-screen helpers.
    context.startActivity(
        Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${context.packageName}")))
    stand(akkuAusgenommen(context))
}

/** Öffnet die Einstellung des Erinnerungskanals und meldet danach den Stand. */
private fun kanalRecht(context: Context, stand: (Boolean) -> Unit) {
    // Opens the settings of the reminder channel by passing both the package and the channel ID
    // from Benachrichtigungen.kanalErinnerung.
    context.startActivity(
        Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            .putExtra(Settings.EXTRA_CHANNEL_ID, Benachrichtigungen.kanalErinnerung(context)))
    stand(Benachrichtigungen.kanalWichtigGenug(context))
}

/** Dreht die Wecker-Lautstärke hoch, wenn der Ton genutzt wird und zu leise ist; meldet danach den Stand. */
private fun lautstaerkeRecht(context: Context, tonAn: Boolean, lautOk: Boolean, stand: (Lautstaerke.Stand) -> Unit) {
    // Volume is only raised when the tone is in use and too quiet; otherwise this only re-reads
    // and reports the current level.
    if (tonAn && !lautOk) Lautstaerke.erhoehen(context)
    stand(Lautstaerke.stand(context))
}

/** „Jetzt erlauben“ in der Signalwahl: führt zur Vollbild-Erlaubnis. */
private fun vollbildErlauben(context: Context) = vollbildRecht(context) {}

/** Übernimmt den im Ton-Wähler gewählten Ton und legt den Erinnerungskanal neu an. */
private fun tonWaehlen(modell: HauptModell, context: Context, ergebnis: ActivityResult) {
    // Cancelling the picker keeps the stored tone.
    if (ergebnis.resultCode != Activity.RESULT_OK) return
    // getParcelableExtra with a String key is deprecated on newer API levels in favor of the typed
    // overload.
    @Suppress("DEPRECATION")
    val uri = ergebnis.data?.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
    // A missing picked URI stores null, which tonName then shows as "Standard-Alarm".
    modell.einst.alarmTon = uri?.toString()
    // Called only after the new tone is stored, and only when the picker returned RESULT_OK.
    Benachrichtigungen.kanaele(context)
}

/** Spielt eine Probe des gewählten Signals. */
private fun signalProbe(context: Context) = Alarmklang.probe(context)
