package de.lorvoro.neuesleben.ui

import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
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
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import de.lorvoro.neuesleben.erinnerung.Alarmplaner
import de.lorvoro.neuesleben.erinnerung.Benachrichtigungen
import de.lorvoro.neuesleben.erinnerung.Lautstaerke
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray

/**
 * Settings and status screen. It polls the permission and alarm state itself and sums it up as
 * "ready" only when every required check passes.
 */
@Composable
fun MehrScreen(modell: HauptModell, onBenachrichtigungsrecht: () -> Unit) {
    val context = LocalContext.current
    val scheme = MaterialTheme.colorScheme
    val kontakte by modell.kontakte.collectAsStateWithLifecycle()
    val offenArr by modell.offeneAktionen.collectAsStateWithLifecycle()
    val syncStand by modell.syncStand.collectAsStateWithLifecycle()
    val syncFehler by modell.syncFehler.collectAsStateWithLifecycle()
    val dunkel by ThemaModus.dunkel.collectAsStateWithLifecycle()
    val zone = modell.einst.zeitzone
    val ortzeit by Ortszeit.zone.collectAsStateWithLifecycle()

    // These start values are read once, on first composition. After that only the polling loop
    // below and the row callbacks change them.
    var benachrichtigungOk by remember { mutableStateOf(Benachrichtigungen.erlaubt(context)) }
    var exaktOk by remember { mutableStateOf(Alarmplaner.exaktErlaubt(context)) }
    var vollbildOk by remember { mutableStateOf(Benachrichtigungen.vollbildErlaubt(context)) }
    var akkuOk by remember { mutableStateOf(akku(context)) }
    var kanalOk by remember { mutableStateOf(Benachrichtigungen.kanalWichtigGenug(context)) }
    var lautStand by remember { mutableStateOf(Lautstaerke.stand(context)) }
    // The loop does not refresh signal. It changes only through SignalWahl on this screen.
    var signal by remember { mutableStateOf(modell.einst.alarmSignal) }
    var protokoll by remember { mutableStateOf(modell.einst.alarmProtokoll) }
    var aerzteWarten by remember { mutableStateOf(modell.einst.aerzteWarten) }
    var aerzteAktiv by remember { mutableStateOf(modell.einst.aerzteAktiv) }
    // Freigaben und Einstellungen alle zwei Sekunden neu einlesen.
    LaunchedEffect(Unit) {
        // Grants made in the system settings arrive here only through polling. The loop runs until
        // this composable leaves the composition, which cancels the effect during its delay.
        while (true) {
            benachrichtigungOk = Benachrichtigungen.erlaubt(context)
            exaktOk = Alarmplaner.exaktErlaubt(context)
            vollbildOk = Benachrichtigungen.vollbildErlaubt(context)
            akkuOk = akku(context)
            kanalOk = Benachrichtigungen.kanalWichtigGenug(context)
            lautStand = Lautstaerke.stand(context)
            // These settings are re-read as well, so changes made outside this screen show up
            // within about two seconds.
            protokoll = modell.einst.alarmProtokoll
            aerzteWarten = modell.einst.aerzteWarten
            aerzteAktiv = modell.einst.aerzteAktiv
            delay(2_000)
        }
    }
    var personenOffen by remember { mutableStateOf(false) }
    // Only this flag is saveable, so the doctors view stays open across configuration changes. The
    // other panels reopen closed.
    var aerzteOffen by rememberSaveable { mutableStateOf(false) }
    var abmeldenFrage by remember { mutableStateOf(false) }
    var alarmOffen by remember { mutableStateOf(false) }
    var protokollOffen by remember { mutableStateOf(false) }

    // Ein Sprung von außen öffnet direkt die Ärzte-Verwaltung.
    val sprungAerzte by modell.sprungAerzte.collectAsStateWithLifecycle()
    // Setting the flag back to false consumes the jump. If it stayed true, a later jump would not
    // change the effect key and would not open the view again.
    LaunchedEffect(sprungAerzte) {
        if (sprungAerzte) { aerzteOffen = true; modell.sprungAerzte.value = false }
    }
    val scope = rememberCoroutineScope()

    // Die Lautstärke zählt nur, wenn das Signal Ton nutzt.
    val tonAn = signal == "ton"
    // When the signal is not "ton", the volume check always passes.
    val lautOk = !tonAn || lautStand.stufe == Lautstaerke.Stufe.OK
    // All six checks must pass. The result picks the colours, the icon and the headline of the
    // status card.
    val alleBereit = benachrichtigungOk && exaktOk && vollbildOk && akkuOk && kanalOk && lautOk
    val naechsterAlarm = modell.einst.naechsterAlarm

    // The effects above are already started at this point, so polling goes on while AerzteScreen
    // is shown. State remembered below this point, and the logout dialog, are dropped until this
    // view closes. They are then created again from the settings.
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
                    // A value of zero or less means no alarm is planned.
                    val wann = if (naechsterAlarm > 0)
                        "Nächster Alarm ${Texte.datumZeit(naechsterAlarm, zone)}${Ortszeit.klammer(naechsterAlarm, zone, ortzeit)}"
                    else "Kein Alarm geplant"
                    // A syncStand of zero or less is shown as "never synchronised".
                    Text("$wann · zuletzt synchronisiert ${if (syncStand > 0)
                        Texte.zeit(syncStand, zone) + Ortszeit.klammer(syncStand, zone, ortzeit)
                    else "noch nie"}",
                        style = MaterialTheme.typography.bodyMedium)
                    // The line appears only when syncFehler is non-null. Long messages are cut off
                    // after two lines.
                    syncFehler?.let {
                        Text("Zuletzt fehlgeschlagen: $it", style = MaterialTheme.typography.bodyMedium, maxLines = 2,
                            overflow = TextOverflow.Ellipsis)
                    }
                    // Shown only while confirmations are still waiting to be sent.
                    if (offenArr > 0) Text("$offenArr Bestätigung(en) warten auf Übertragung.", style = MaterialTheme.typography.bodyMedium)
                }
            }
        }

        Spacer(Modifier.height(6.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            GrosserKnopf("Testalarm (5 s)", Modifier.weight(1f), primaer = true, twoLine = true) {
                modell.testalarm(); modell.meldung.value =
                "Testalarm in 5 Sekunden, Nachfass-Probe 20 Sekunden später – auch bei gesperrtem Bildschirm." }
            GrosserKnopf("Synchronisieren", Modifier.weight(1f), primaer = true, twoLine = true) { modell.synchronisieren() }
        }

        Gruppe("Erinnerungen") {
            Zeile2(Icons.Outlined.Notifications, "Benachrichtigungen",
                if (benachrichtigungOk) "erlaubt" else "nicht erlaubt – ohne sie gibt es keinen Alarm",
                wert = benachrichtigungOk) { if (!benachrichtigungOk) onBenachrichtigungsrecht() }
            Zeile2(Icons.Outlined.Alarm, "Exakte Alarme",
                if (exaktOk) "erlaubt" else "nicht erlaubt – Erinnerungen kämen verspätet",
                wert = exaktOk) { exakteRecht(context) { exaktOk = it } }
            Zeile2(Icons.Outlined.PhoneAndroid, "Vollbild-Erinnerung",
                if (vollbildOk) "erlaubt · Wecker-Ansicht" else "nicht erlaubt – Bildschirm bleibt dunkel",
                wert = vollbildOk) { vollbildRecht(context) { vollbildOk = it } }
            Zeile2(Icons.Outlined.BatteryAlert, "Akku-Optimierung",
                if (akkuOk) "für diese App aus" else "noch aktiv – bitte ausschalten",
                wert = akkuOk) { akkuRecht(context) { akkuOk = it } }
            Zeile2(Icons.Outlined.NotificationsActive, "Erinnerungskanal",
                if (kanalOk) "hohe Wichtigkeit · Vollbild und Ton" else "Wichtigkeit gesenkt – Erinnerungen wären lautlos",
                wert = kanalOk) { kanalRecht(context) { kanalOk = it } }
            Zeile2(Icons.Outlined.VolumeUp, "Wecker-Lautstärke",
                when {
                    !tonAn -> "wird nicht genutzt – die Erinnerung ist stumm gestellt"
                    lautOk -> "${lautStand.prozent} % · die Erinnerung folgt dieser Lautstärke"
                    else -> "${Lautstaerke.text(lautStand)} Antippen zum Erhöhen."
                },
                wert = if (tonAn) lautOk else null,
                onClick = { lautstaerkeRecht(context, tonAn, lautOk) { lautStand = it } })
            var aufklappen by remember { mutableStateOf(0) } // zählt nach Ton- oder Signalwahl hoch, damit der Tonname neu gelesen wird
            // Each change of aufklappen gives this call a new identity. Anything it remembers is
            // thrown away and built again, which re-reads the tone name.
            val ton = key(aufklappen) { tonName(context, modell.einst.alarmTon) }
            // Signalwahl klappt an Ort und Stelle auf.
            Zeile2(Icons.Outlined.MusicNote, "Erinnerungssignal", key(signal) { signalDetail(signal, ton) },
                wert = null, pfeil = true, offen = false, onClick = { alarmOffen = !alarmOffen })
            if (alarmOffen) Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                SignalWahl(signal, vollbildOk, { signalTest(context) },
                    { signal = it; modell.einst.alarmSignal = it; aufklappen++ })
                Spacer(Modifier.height(6.dp))
                val tonWahl = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
                    // aufklappen is bumped after handling the picker result, so the row shows the
                    // newly chosen tone.
                    tonWaehlen(modell, context, it); aufklappen++
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    GrosserKnopf("Ton wählen", Modifier.weight(1f), tonAn, primaer = true, twoLine = true) {
                        // The picker opens with the stored alarm tone preselected. With no stored
                        // tone, the extra is null.
                        tonWahl.launch(Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                            .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM)
                            .putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, modell.einst.alarmTon?.let(Uri::parse)))
                    }
                    // With the "bildschirm" signal there is nothing to hear or feel, so false is
                    // passed to the probe button.
                    GrosserKnopf(if (tonAn) "Probe hören" else "Probe spüren", Modifier.weight(1f),
                        signal != "bildschirm", primaer = true, twoLine = true) { signalProbe(context) }
                }
                // Because this state lives inside the expanded block, it is read fresh from the
                // settings each time the block opens.
                var dauerklingeln by remember { mutableStateOf(modell.einst.alarmDauerklingeln) }
                Schalter(if (tonAn) "Klingeln, bis ich reagiere (höchstens 5 Min je Runde)"
                         else "Erinnern, bis ich reagiere (höchstens 5 Min je Runde)", dauerklingeln) {
                    dauerklingeln = it; modell.einst.alarmDauerklingeln = it
                }
            }
            // Neueste Zeile als Untertitel, aufgeklappt das ganze Protokoll.
            val zeilen = protokoll
            // Only the first entry is shown as the subtitle. An empty log shows the placeholder.
            Zeile2(Icons.Outlined.History, "Letzte Erinnerungen", zeilen.firstOrNull() ?: "noch keine Erinnerung ausgelöst",
                wert = null, pfeil = true, offen = !protokollOffen,
                onClick = { protokollOffen = !protokollOffen })
            if (protokollOffen) Column(Modifier.padding(start = 16.dp, end = 16.dp, bottom = 12.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("Vollbild = Wecker-Ansicht über dem Sperrbildschirm · Meldung mit Knöpfen = " +
                    "Benachrichtigung bei entsperrtem Gerät. Ton und Vibration kommen aus dem " +
                    "Erinnerungsdienst: bis zur Reaktion, höchstens 5 Minuten je Runde, auch unter einem " +
                    "laufenden Wecker.",
                    style = MaterialTheme.typography.bodyMedium, color = scheme.onSurfaceVariant)
                // The explanatory text above is always shown. This hint is added only when the log
                // is empty.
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
                ModusKnopf("Hell", !dunkel, Modifier.weight(1f)) { modell.setDunkel(false) }
                ModusKnopf("Dunkel", dunkel, Modifier.weight(1f)) { modell.setDunkel(true) }
            }
        }

        Gruppe("Menschen") {
            // If the list is empty or every name is blank, the joined string is blank and the
            // placeholder below is shown.
            val namen = kontakte.joinToString(", ") { it.name }
            Zeile2(Icons.Outlined.People, "Vertrauenspersonen",
                namen.ifBlank { "noch niemand eingetragen" }, wert = null, pfeil = true, offen = false,
                onClick = { personenOffen = !personenOffen })
            if (personenOffen) Column(Modifier.padding(start = 16.dp, end = 16.dp, bottom = 12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)) {
                if (kontakte.isEmpty())
                    Text("Vertrauenspersonen legen Sie im Portal an – dort auch Rechte, Einwilligung und Testanruf.",
                        style = MaterialTheme.typography.bodyMedium)
                kontakte.forEach { k ->
                    val rechte = JSONArray(k.permissionsJson)
                    // A blank relationship, "0" or the literal text "null" all count as no role,
                    // so no brackets are shown.
                    val rolle = k.relationship?.takeIf { it.isNotBlank() && it != "0" && it != "null" }
                    Text("${k.name}${rolle?.let { " ($it)" } ?: ""} · ${k.statusLabel}",
                        style = MaterialTheme.typography.bodyLarge)
                    // Rechte der Person, nur zur Anzeige.
                    Text((0 until rechte.length()).joinToString(", ") { i -> rechte.getString(i) },
                        color = scheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                }
                GrosserKnopf("Im Portal verwalten", primaer = true, twoLine = true) { oeffnePortal(context, modell) }
            }
            Zeile2(Icons.Outlined.MedicalServices, "Ärztinnen und Ärzte",
                aerzteDetail(aerzteWarten, aerzteAktiv), null, true, false,
                aerzteWarten > 0) { aerzteOffen = !aerzteOffen }
            Zeile2(Icons.Outlined.Forum, "Kommunikation", "Wer wann per E-Mail oder Anruf informiert wird – im Portal",
                wert = null, pfeil = true, offen = true) { oeffnePortal(context, modell) }
        }

        Gruppe("Konto") {
            // A missing or blank profile name falls back to "Konto". A missing e-mail shows an
            // empty subtitle.
            Zeile2(Icons.Outlined.Person, modell.einst.profilName?.takeIf { it.isNotBlank() } ?: "Konto",
                modell.einst.email ?: "", wert = null, pfeil = true) { oeffnePortal(context, modell) }
            Zeile2(Icons.Outlined.Logout, "Abmelden", "Danach gibt es auf diesem Gerät keine Erinnerungen mehr",
                wert = null, offen = true) { abmeldenFrage = true }
        }

        Gruppe("Hilfe & Rechtliches") {
            Zeile2(Icons.Outlined.HelpOutline, "Hilfe", "Anleitung im Portal", wert = null, pfeil = true) { oeffnePortal(context, modell) }
            Zeile2(Icons.Outlined.Shield, "Datenschutz und Impressum",
                "Neues Leben ist eine Erinnerungshilfe – kein Notrufsystem. Im Notfall 112.", wert = null,
                pfeil = true) { oeffnePortal(context, modell) }
            Zeile2(Icons.Outlined.SystemUpdate, "Version 0.36", "Nach Updates suchen",
                wert = null, offen = true) { scope.launch { modell.pruefeUpdate(context) } }
        }

        Spacer(Modifier.height(16.dp))
    }

    // The dialog sits outside the scrolling column. While the doctors view is open, the early
    // return above means it is never shown.
    if (abmeldenFrage) AlertDialog(
        onDismissRequest = { abmeldenFrage = false },
        confirmButton = { TextButton(onClick = { abmeldenFrage = false; modell.abmelden() }) { Text("Abmelden") } },
        dismissButton = { TextButton(onClick = { abmeldenFrage = false }) { Text("Abbrechen") } },
        title = { Text("Abmelden?") },
        text = {
            val offen = offenArr
            Text(
                if (offen > 0) "$offen Bestätigung(en) sind noch nicht übertragen und gehen verloren. Erst synchronisieren?"
                else "Nach dem Abmelden gibt es auf diesem Gerät keine Erinnerungen mehr. Der Server benachrichtigt weiterhin nach Ihren Regeln."
            )
        },
    )
}
