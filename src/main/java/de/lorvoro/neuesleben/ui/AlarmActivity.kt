/*
 * Shows a full-screen alarm for one due occurrence, or a test alarm, and lets the user act on it.
 * Intent extras set occId, test and runde as Compose state, so each new intent recomposes
 * AlarmInhalt and reloads the record. Each action first silences the reminder, then runs
 * Aktionen.lokal in a coroutine. After that, weiterOderSchliessen either moves to the next
 * reported, due occurrence or finishes the activity. The companion's volatile fields let other
 * code ask whether the alarm is in the foreground and when it was last started for a given
 * occurrence.
 */
package de.lorvoro.neuesleben.ui

import android.app.KeyguardManager
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import de.lorvoro.neuesleben.daten.Aktionen
import de.lorvoro.neuesleben.daten.Container
import de.lorvoro.neuesleben.daten.FaelligkeitE
import de.lorvoro.neuesleben.erinnerung.Alarmplaner
import de.lorvoro.neuesleben.erinnerung.Benachrichtigungen
import de.lorvoro.neuesleben.erinnerung.ErinnerungsDienst
import de.lorvoro.neuesleben.erinnerung.Lautstaerke
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Der Vollbild-Alarm: eine Erinnerung mit ihren Aktionen
 * (Erledigt / Verschieben / Überspringen), darunter sichtbar, wohin das führt.
 * Über der Sperre sichtbar und schaltet den Bildschirm ein. Schließt sich wieder,
 * wenn keine gemeldete, fällige Erinnerung mehr offen ist.
 */
class AlarmActivity : ComponentActivity() {

    /**
     * Compose state, so setting a new id from an intent or from weiterOderSchliessen recomposes
     * the screen and restarts the LaunchedEffect keyed on it.
     */
    private var occId by mutableStateOf(-1L)
    private var test by mutableStateOf(false)
    /**
     * A counter that only grows: each new intent and each onStop bump it, and because it keys the
     * aufgedeckt state, a revealed name is hidden again after the screen was left or re-triggered.
     */
    private var runde by mutableStateOf(0)
    /**
     * Lazy, so the KeyguardManager is only fetched when the lock polling first reads it; the !!
     * means a null service fails there.
     */
    private val sperre by lazy { getSystemService(KeyguardManager::class.java)!! }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
        // Edge-to-edge with transparent dark bars is set up before super.onCreate, and
        // Container.init must run before any Container.db access below.
        super.onCreate(savedInstanceState)
        Container.init(this)

        // Show-over-lock and screen-on are set through these calls only on API 27 and later; on
        // older versions this code sets neither.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }
        uebernehmen(intent)

        setContent { Thema(true) { AlarmInhalt() } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent in step with the latest launch; uebernehmen then replaces the
        // shown occurrence.
        setIntent(intent)
        uebernehmen(intent)
    }

    private fun uebernehmen(intent: Intent) {
        // A missing extra gives -1, which AlarmInhalt treats like a missing record and shows as
        // already done.
        occId = intent.getLongExtra("occurrence_id", -1L)
        test = intent.getBooleanExtra("test", false)
        // Records which occurrence started and when, for sichtbarSeit; for example a start for 5
        // at time 1000 makes sichtbarSeit(5, 900) true and sichtbarSeit(5, 1100) false.
        startFuer = occId
        startSeit = System.currentTimeMillis()
        runde++
    }

    override fun onResume() {
        super.onResume()
        // sichtbar is true only between onResume and onPause.
        sichtbar = true
        Ortszeit.auffrischen()
    }

    override fun onPause() {
        sichtbar = false
        super.onPause()
    }

    override fun onStop() {
        runde++
        super.onStop()
    }

    private fun verstummen() {
        // Silences by the current occId, so it should be called before occId moves on in
        // weiterOderSchliessen.
        ErinnerungsDienst.beenden(this, occId)
    }

    private suspend fun weiterOderSchliessen() {
        val jetzt = System.currentTimeMillis()
        // Takes the first open occurrence other than the current one that has a gemeldetAm time
        // and whose faelligAb is not in the future; if none exists, the activity closes.
        val naechste = Container.db.faelligkeiten().offene()
            .firstOrNull { it.id != occId && it.gemeldetAm != null && Alarmplaner.faelligAb(it) <= jetzt }
        if (naechste == null) finish() else occId = naechste.id
    }

    private fun aktionAusfuehren(fa: FaelligkeitE, aktion: String, payload: JSONObject? = null) {
        // Silencing happens at once on the main thread, before the action is stored in the
        // coroutine.
        verstummen()
        lifecycleScope.launch {
            // Uses fa.id, the record shown when the button was built, rather than reading occId
            // again.
            Aktionen.lokal(this@AlarmActivity, fa.id, aktion, payload)
            weiterOderSchliessen()
        }
    }

    companion object {
        /**
         * Volatile, so writes from the activity are visible to readers on any thread without
         * locking.
         */
        @Volatile
        var sichtbar: Boolean = false
            private set

        @Volatile
        private var startFuer: Long = 0L

        @Volatile
        private var startSeit: Long = 0L

        /** Wurde der Alarm für diese Fälligkeit seit dem Zeitpunkt [ab] gestartet? */
        fun sichtbarSeit(occId: Long, ab: Long): Boolean =
            startFuer == occId && startSeit >= ab
    }

    @Composable
    private fun AlarmInhalt() {
        // Reading the state here subscribes this composable, so a changed id or test flag
        // recomposes it.
        val id = occId
        val istTest = test
        var kopf by remember { mutableStateOf<FaelligkeitE?>(null) }
        val geladen = remember { mutableStateOf(false) }
        val zone by Ortszeit.zone.collectAsStateWithLifecycle()

        LaunchedEffect(id) {
            // Resetting to false first shows the spinner while a new occurrence loads, rather than
            // the old record.
            geladen.value = false
            // Test alarms and ids of zero or below skip the database and leave kopf null.
            kopf = if (istTest || id <= 0) null else Container.db.faelligkeiten().byId(id)
            geladen.value = true
        }

        Column(
            modifier = Modifier.fillMaxSize().safeDrawingPadding().padding(28.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (istTest) {
                Text("TESTALARM", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
                Text("So sieht eine Erinnerung aus.", style = MaterialTheme.typography.headlineLarge, textAlign = TextAlign.Center)
                Spacer(Modifier.height(8.dp))
                Text(
                    "Eine Nachfass-Probe folgt 20 Sekunden nach dem ersten Testalarm.",
                    style = MaterialTheme.typography.bodyLarge,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(24.dp))
                GrosserKnopf("Verstanden") {
                    verstummen()
                    // The test path closes the notification with -1L and finishes without running
                    // any action.
                    Benachrichtigungen.schliessen(this@AlarmActivity, -1L)
                    finish()
                }
            } else if (!geladen.value) {
                CircularProgressIndicator()
            } else {
                val e = kopf
                // A record that is gone or whose status Texte.offen rejects gets only a close
                // button, which still silences the alarm.
                if (e == null || !Texte.offen(e.status)) {
                    // Bereits erledigt / nicht mehr da.
                    Text("Diese Erinnerung ist bereits erledigt.", style = MaterialTheme.typography.headlineMedium, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(24.dp))
                    GrosserKnopf("Schließen") { verstummen(); finish() }
                } else {
                    val medikament = e.taskType == "medication"
                    // Sperrzustand jede Sekunde neu abfragen.
                    val gesperrt by produceState(sperre.isKeyguardLocked, e.id) {
                        while (true) {
                            value = sperre.isKeyguardLocked
                            delay(1000)
                        }
                    }
                    // Mit jedem neuen Alarm (runde) wieder verdeckt.
                    var aufgedeckt by remember(e.id, runde) { mutableStateOf(false) }

                    // Order matters: a crossed limit wins over SNOOZED_ONCE, and the colour below
                    // uses the same order so text and colour always match.
                    val kicker = when {
                        grenzeGerissen(e) -> "Vertrauensperson wird informiert · ${e.localTime}"
                        e.status == "SNOOZED_ONCE" -> "Erinnerung (verschoben)"
                        else -> "Jetzt fällig · ${e.localTime}"
                    }
                    val kickerFarbe = when {
                        grenzeGerissen(e) -> ampel().rot
                        e.status == "SNOOZED_ONCE" -> ampel().gelb
                        else -> MaterialTheme.colorScheme.primary
                    }
                    Kicker(kicker, farbe = kickerFarbe)
                    Spacer(Modifier.height(8.dp))
                    AlarmKopf(
                        e.taskName,
                        e.instruction,
                        "geplant für ${e.localTime} Uhr" + Ortszeit.anhang(e.scheduledAt, e.timezone, zone),
                        namenVerdecken(gesperrt, e.privacyLevel) && !aufgedeckt,
                    ) { aufgedeckt = true }
                    Spacer(Modifier.height(36.dp))

                    // Opens the measurement dialog; dismissing only closes it, while confirming
                    // closes it and sends "measurement" with the entered JSON as payload.
                    var messung by remember { mutableStateOf(false) }
                    if (messung) {
                        MesswertDialog(
                            e.taskType, e.unit,
                            { messung = false },
                        ) { json -> messung = false; aktionAusfuehren(e, "measurement", json) }
                    }

                    AktionsReihe(
                        e,
                        { if (Texte.istMessung(e.taskType)) messung = true else aktionAusfuehren(e, if (medikament) "taken" else "completed") },
                        { aktionAusfuehren(e, "snooze") },
                        { aktionAusfuehren(e, "skipped") },
                    )

                    // The volume state is read once when first composed and again only after the
                    // raise button, so the warning hides once Lautstaerke reports OK.
                    val ton = remember { mutableStateOf(Lautstaerke.stand(this@AlarmActivity)) }
                    if (ton.value.stufe != Lautstaerke.Stufe.OK) {
                        Spacer(Modifier.height(16.dp))
                        Text(Lautstaerke.text(ton.value), style = MaterialTheme.typography.bodyMedium,
                            textAlign = TextAlign.Center, color = ampel().gelb)
                        GrosserKnopf("Lautstärke erhöhen", zweitrangig = true, kompakt = true) {
                            Lautstaerke.erhoehen(this@AlarmActivity)
                            ton.value = Lautstaerke.stand(this@AlarmActivity)
                        }
                    }

                    Spacer(Modifier.height(24.dp))
                    // Shows gracePeriodMinutes from the record so the user sees that snoozing does
                    // not move that deadline.
                    Text(
                        "Verschieben ändert nichts daran, wann andere informiert werden: " +
                            "${e.gracePeriodMinutes} Minuten nach der geplanten Zeit.",
                        style = MaterialTheme.typography.bodyMedium,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}

/**
 * Reine, androidfreie Entscheidung (testbar): soll der Name des Alarms
 * hinter "Erinnerung" verdeckt bleiben? Ja, wenn das Gerät gesperrt ist UND die
 * Privatstufe den Namen im Sperrbildschirm nicht erlaubt.
 */
fun namenVerdecken(gesperrt: Boolean, privacyLevel: String): Boolean =
    gesperrt && privacyLevel != "name_on_lockscreen"

/**
 * Verwischt bis bewusst freigegeben: vor der Freigabe per Knopfdruck bleibt nur
 * die Zeit sichtbar; nach der Freigabe erscheinen Name und Anweisung.
 */
@Composable
fun AlarmKopf(
    name: String,
    anweisung: String,
    zeit: String,
    verdeckt: Boolean,
    aufdecken: () -> Unit,
) {
    // Only the generic title and the time line are shown, and the reveal button calls aufdecken,
    // which the caller uses to set aufgedeckt.
    if (verdeckt) {
        Text("Erinnerung", style = MaterialTheme.typography.headlineLarge, textAlign = TextAlign.Center)
        Text(zeit, style = MaterialTheme.typography.bodyLarge, textAlign = TextAlign.Center)
        Spacer(Modifier.height(12.dp))
        GrosserKnopf("Name anzeigen", onClick = aufdecken)
    } else {
        Text(name, style = MaterialTheme.typography.headlineLarge, textAlign = TextAlign.Center)
        Text(
            listOf(anweisung, zeit).filter { it.isNotBlank() }.joinToString(" · "),
            style = MaterialTheme.typography.bodyLarge,
            textAlign = TextAlign.Center,
        )
    }
}
