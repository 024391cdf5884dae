/*
 * Exercises the Mehr tab of HauptActivity under Robolectric, with ServerStandIn as the server and
 * Robolectric's shadows as the device. The tests cover the readiness checks and permission rows,
 * the test alarm and its log, sync and waiting confirmations, signal and tone choice, theme,
 * trusted contacts, doctors, portal links, sign-out and the update check. Before the activity
 * starts, the server rule signs in and clears the cached AndroidViewModelFactory. VollbildSchatten
 * supplies the full-screen permission state and is reset to denied before each test. The helpers
 * run the main looper by hand while polling the Compose tree, and setups that change server data
 * first wait in ruhig for the start's sync to end.
 */
package de.lorvoro.neuesleben.ui

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.media.AudioManager
import android.media.RingtoneManager
import android.net.Uri
import android.os.Looper
import android.os.PowerManager
import android.os.Vibrator
import android.provider.Settings
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.view.WindowCompat
import androidx.lifecycle.ViewModelProvider
import de.lorvoro.neuesleben.ServerRegel
import de.lorvoro.neuesleben.daten.Aktionen
import de.lorvoro.neuesleben.daten.Container
import de.lorvoro.neuesleben.erinnerung.Alarmklang
import de.lorvoro.neuesleben.erinnerung.Benachrichtigungen
import de.lorvoro.neuesleben.netz.Sync
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNotificationManager
import org.robolectric.shadows.util.DataSource
import stubs.ServerStandIn
import java.time.LocalTime
import java.time.ZoneId

/** Robolectric has no state for the full-screen permission (Android 14+): this shadow holds it. */
@Implements(NotificationManager::class)
class VollbildSchatten : ShadowNotificationManager() {
    /**
     * Kept in the companion so tests can set it and the shadow can read it; being static, it would
     * carry over between tests unless vollbildAus resets it.
     */
    companion object { var erlaubt = false }
    /**
     * minSdk = 34 applies this override only at levels where canUseFullScreenIntent exists.
     */
    @Implementation(minSdk = 34)
    protected fun canUseFullScreenIntent(): Boolean = erlaubt
}

/**
 * Robolectric runs every test in one process: AndroidViewModelFactory keeps its instance, and with
 * it the App of an earlier test, in a static field. Cleared before the activity starts, HauptModell
 * gets this test's App (whose alarm manager and shadows the test reads).
 */
internal fun frischeModellFabrik() = ViewModelProvider.AndroidViewModelFactory::class.java
    .getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)

/** The Mehr tab against the server stand-in, with Robolectric's shadows as the device. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [VollbildSchatten::class])
class MehrTest {
    // vorher clears the factory so that HauptModell is built with this test's App.
    @get:Rule(order = 0)
    val server = ServerRegel(angemeldet = true, vorher = { frischeModellFabrik() })

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<HauptActivity>()

    // Getters rather than fields, because the activity exists only once the compose rule has
    // started it.
    private val ctx get() = compose.activity
    // The application's shadow records the activities the app starts, which geoeffnet reads.
    private val app get() = shadowOf(ctx.application)

    // Keeps a grant set by an earlier test from leaking into this one.
    @Before
    fun vollbildAus() { VollbildSchatten.erlaubt = false }

    // The app's coroutines resume on the main looper, which Robolectric runs only when asked.
    private fun bis(bedingung: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); bedingung() }
    // Polls until at least one node shows the text, running the main looper on each round.
    private fun warte(text: String, teil: Boolean = false) =
        bis { compose.onAllNodesWithText(text, substring = teil).fetchSemanticsNodes().isNotEmpty() }
    // The reverse of warte: polls until no node shows the text, for instance until a snackbar has
    // gone.
    private fun weg(text: String, teil: Boolean = false) =
        bis { compose.onAllNodesWithText(text, substring = teil).fetchSemanticsNodes().isEmpty() }
    /** Lets the start's sync finish first, so its older answer cannot overwrite what a test sets up. */
    private fun ruhig() { val vm = ViewModelProvider(ctx)[HauptModell::class.java]; bis { !vm.syncLaeuft.value } }
    // Scrolls before tapping because the Mehr list is longer than the screen.
    private fun tippe(text: String) { warte(text); compose.onNodeWithText(text).performScrollTo().performClick() }
    // Limits the match to nodes inside a dialog, because the same button text also appears on the
    // screen behind it.
    private fun imDialog(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()
    // The first node with Mehr is taken as the tab; Erinnerungssignal shows that the tab is
    // loaded.
    private fun mehr() { compose.onAllNodesWithText("Mehr")[0].performClick(); warte("Erinnerungssignal") }
    // Removes and returns the next activity intent the app started, so each call consumes one.
    private fun geoeffnet(): Intent = app.nextStartedActivity

    /** A daily task in an hour; returns its id after a sync. */
    private fun aufgabe(name: String): Long = runBlocking {
        // Waits for the start's sync first, so its answer cannot drop the new task.
        ruhig()
        // Formats the time an hour ahead in Europe/Berlin as HH:mm, with seconds cleared before
        // formatting.
        val zeit = LocalTime.now(ZoneId.of("Europe/Berlin")).plusHours(1).withSecond(0).withNano(0).toString().take(5)
        val id = Container.api.aufgabeAnlegen(JSONObject().put("type", "general").put("name", name)
            .put("schedules", JSONArray().put(JSONObject().put("time", zeit)))).getLong("id")
        // The sync brings the task and its occurrence into the local database.
        Sync.ausfuehren(ctx)
        id
    }

    /** A confirmation the server cannot take yet (its task is paused): it waits in the queue. */
    private fun wartendeBestaetigung(): Long = runBlocking {
        val id = aufgabe("Spazieren")
        // The occurrence that the sync created for this task; first throws if there is none.
        val f = Container.db.faelligkeiten().offene().first { it.taskId == id }
        // A paused task makes the server refuse the confirmation queued next.
        Container.api.aufgabeAendern(id, JSONObject().put("status", "paused"))
        // Queues a completion through the app's own action path; the sync after it leaves the
        // action in the queue.
        Aktionen.lokal(ctx, f.id, "completed")
        Sync.ausfuehren(ctx)
        id
    }

    @Test
    fun statuskarteZeigtBereitschaftNaechstenAlarmSyncUndWartendeBestaetigungen() {
        // The task gives the status card a next alarm to show.
        aufgabe("Tabletten")
        mehr()
        val zone = Container.einst.zeitzone
        warte("Bitte Freigaben prüfen")
        // The expected texts are formatted with the app's own Texte helpers from the stored
        // values, so they match whatever the clock says.
        warte("Nächster Alarm ${Texte.datumZeit(Container.einst.naechsterAlarm, zone)}", teil = true)
        warte("zuletzt synchronisiert ${Texte.zeit(Container.einst.letzterSync, zone)}", teil = true)
        // Every check passes: the card follows within its polling interval.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        VollbildSchatten.erlaubt = true
        shadowOf(ctx.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(ctx.packageName, true)
        // Raises the alarm stream, the last of the checks, so the card turns to ready.
        ctx.getSystemService(AudioManager::class.java)!!.setStreamVolume(AudioManager.STREAM_ALARM, 6, 0)
        warte("Erinnerungen sind bereit")
        // A confirmation the server refuses then waits, and the card counts it.
        wartendeBestaetigung()
        warte("1 Bestätigung(en) warten auf Übertragung.")
    }

    @Test
    fun testalarmMeldetSichUndSeineZeilenStehenImProtokoll() {
        mehr()
        tippe("Testalarm (5 s)")
        warte("Testalarm in 5 Sekunden", teil = true)
        val wecker = shadowOf(ctx.application.getSystemService(AlarmManager::class.java))
        // Sorted by trigger time, so the first entry is the alarm and the second the follow-up,
        // matching the log lines checked below.
        val alarme = wecker.scheduledAlarms.sortedBy { it.triggerAtMs }
        assertEquals(2, alarme.size)
        // The snackbar must be gone before the log row can be tapped.
        weg("Testalarm in 5 Sekunden", teil = true)   // the snackbar covers the row
        tippe("Letzte Erinnerungen")
        warte("Noch nichts protokolliert", teil = true)
        // The alarm manager rings: each round writes its line, which the screen shows.
        wecker.fireAlarm(alarme[0])
        warte("· Testalarm: Meldung mit Knöpfen", teil = true)
        wecker.fireAlarm(alarme[1])
        warte("· Testalarm (Nachfass): Meldung mit Knöpfen", teil = true)
        weg("Noch nichts protokolliert", teil = true)
    }

    @Test
    fun synchronisierenUebertraegtWartendesUndZeigtFehler() {
        // The confirmation waits because its task is paused on the server.
        val id = wartendeBestaetigung()
        mehr()
        warte("1 Bestätigung(en) warten auf Übertragung.")
        // Reactivating the task lets the next sync deliver the waiting confirmation.
        runBlocking { Container.api.aufgabeAendern(id, JSONObject().put("status", "active")) }
        tippe("Synchronisieren")
        weg("Bestätigung(en) warten", teil = true)
        // Waits until that sync is over, so the next tap starts a new one, which fails.
        ruhig()
        // With the server stopped, the sync fails with the connection message.
        ServerStandIn.stop()
        tippe("Synchronisieren")
        warte("Zuletzt fehlgeschlagen: Keine Verbindung zum Server", teil = true)
    }

    @Test
    fun rechteZeilenOeffnenIhreEinstellungUndZeigenDanachDenStand() {
        val nm = ctx.getSystemService(NotificationManager::class.java)!!
        // With notifications switched off, the row warns that no alarm would come.
        shadowOf(nm).setNotificationsEnabled(false)
        mehr()
        warte("nicht erlaubt – ohne sie gibt es keinen Alarm")
        tippe("Benachrichtigungen")
        // The tap requests the runtime permission; the shadow records the request and shows no
        // prompt.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
            shadowOf(ctx).lastRequestedPermission.requestedPermissions.single())
        // Granting it in the shadow clears the warning on the card's next poll.
        shadowOf(nm).setNotificationsEnabled(true)
        weg("nicht erlaubt – ohne sie gibt es keinen Alarm")

        // Each settings screen for this app is opened with this package: URI as its data.
        val paket = "package:" + ctx.packageName
        tippe("Exakte Alarme")
        // Each row opens its own settings action for this package; the test then grants the right
        // in the device state, and the warning goes away.
        geoeffnet().let { assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, it.action); assertEquals(paket, it.dataString) }
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        weg("nicht erlaubt – Erinnerungen kämen verspätet")

        tippe("Vollbild-Erinnerung")
        geoeffnet().let { assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, it.action); assertEquals(paket, it.dataString) }
        VollbildSchatten.erlaubt = true
        warte("erlaubt · Wecker-Ansicht")

        tippe("Akku-Optimierung")
        geoeffnet().let { assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, it.action); assertEquals(paket, it.dataString) }
        shadowOf(ctx.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(ctx.packageName, true)
        warte("für diese App aus")

        // Lowering the channel's importance is noticed without a tap; the row then opens the
        // channel settings with channel and package extras.
        nm.getNotificationChannel(Benachrichtigungen.KANAL_ERINNERUNG).importance = NotificationManager.IMPORTANCE_LOW
        warte("Wichtigkeit gesenkt – Erinnerungen wären lautlos")
        tippe("Erinnerungskanal")
        geoeffnet().let {
            assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, it.action)
            assertEquals(Benachrichtigungen.KANAL_ERINNERUNG, it.getStringExtra(Settings.EXTRA_CHANNEL_ID))
            assertEquals(ctx.packageName, it.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        }
        nm.getNotificationChannel(Benachrichtigungen.KANAL_ERINNERUNG).importance = NotificationManager.IMPORTANCE_HIGH
        warte("hohe Wichtigkeit · Vollbild und Ton")

        // Robolectric's alarm volume starts at 0: a tap raises it to about 80 %.
        warte("steht auf null", teil = true)
        tippe("Wecker-Lautstärke")
        val audio = ctx.getSystemService(AudioManager::class.java)!!
        // The tap sets the alarm stream to 6.
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_ALARM))
        warte("85 % · die Erinnerung folgt dieser Lautstärke")
        // With every right granted and the volume raised, the card reads ready.
        warte("Erinnerungen sind bereit")
    }

    @Test
    fun signalWahlTonwahlProbeUndDauerklingeln() {
        mehr()
        tippe("Erinnerungssignal")
        tippe("Nur Vibration")
        // The choice is written to the settings at once.
        assertEquals("vibration", Container.einst.alarmSignal)
        warte("Nur Vibration · kein Ton")
        // Without sound the full-screen permission is needed: the warning leads to its setting.
        warte("Vollbild-Erinnerung ist nicht erlaubt")
        // The warning's button opens the full-screen setting directly.
        tippe("Jetzt erlauben")
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, geoeffnet().action)
        tippe("Probe spüren")
        // The sample runs on the vibrator; Alarmklang.stop ends it before the next choice.
        assertTrue(shadowOf(ctx.getSystemService(Vibrator::class.java)).isVibrating)
        Alarmklang.stop()
        tippe("Nur Bildschirm")
        assertEquals("bildschirm", Container.einst.alarmSignal)
        // With Nur Bildschirm there is nothing to sample, so the button is disabled.
        compose.onNodeWithText("Probe spüren").assertIsNotEnabled()

        tippe("Ton und Vibration")
        // Once sound is chosen, the full-screen warning disappears.
        weg("Vollbild-Erinnerung ist nicht erlaubt")
        tippe("Ton wählen")
        // The ringtone picker is started for a result, which the test delivers itself below.
        val wahl = shadowOf(ctx).nextStartedActivityForResult
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, wahl.intent.action)
        val ton = Uri.parse("content://media/internal/audio/media/42")
        // The result is delivered on the UI thread, where the activity's result handling runs.
        compose.runOnUiThread {
            shadowOf(ctx).receiveResult(wahl.intent, Activity.RESULT_OK,
                Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, ton))
        }
        // The result is handled asynchronously, so the test polls for the saved tone.
        bis { Container.einst.alarmTon == ton.toString() }
        val kanal = ctx.getSystemService(NotificationManager::class.java)!!
            .getNotificationChannel(Benachrichtigungen.kanalErinnerung(ctx))
        // The chosen tone is also set as the sound of the channel that kanalErinnerung returns.
        assertEquals(ton, kanal.sound)

        // Registers media info for the tone's data source so that ShadowMediaPlayer can prepare it
        // for the sample.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ctx, ton), ShadowMediaPlayer.MediaInfo(3000, 0))
        tippe("Probe hören")
        assertTrue(Alarmklang.spielerVorhanden)
        Alarmklang.stop()

        // Continuous ringing starts switched on; the tab's only toggleable node turns it off.
        assertTrue(Container.einst.alarmDauerklingeln)
        compose.onNode(isToggleable()).performScrollTo().performClick()
        assertFalse(Container.einst.alarmDauerklingeln)
    }

    @Test
    fun hellUndDunkelSchaltenSofortUmUndBleiben() {
        mehr()
        // Reads whether the status bar is set for a light background, which means dark icons.
        val leisten = { WindowCompat.getInsetsController(ctx.window, ctx.window.decorView).isAppearanceLightStatusBars }
        tippe("Dunkel")
        warte("Dunkel & kontrastreich")
        // Waits for the recomposition that applies the bar appearance before reading it.
        compose.waitForIdle()
        assertFalse(leisten())
        assertTrue(Container.einst.dunkel)
        tippe("Hell")
        warte("Hell & warm")
        compose.waitForIdle()
        assertTrue(leisten())
        assertFalse(Container.einst.dunkel)
    }

    @Test
    fun vertrauenspersonenAusDemSyncMitRolleStatusUndRechten() {
        mehr()
        // The start's sync must be over first, or its older answer could hide the contacts added
        // next.
        ruhig()
        tippe("Vertrauenspersonen")
        warte("Vertrauenspersonen legen Sie im Portal an", teil = true)
        // Adds two contacts for the signed-in account on the server; only the next sync brings
        // them into the app.
        ServerStandIn.kontaktHinzufuegen(server.email, "Bernd Beispiel", beziehung = "Sohn",
            rechte = listOf("alerts.receive", "plan.read"))
        ServerStandIn.kontaktHinzufuegen(server.email, "Clara Muster", rechte = listOf("history.read"))
        tippe("Synchronisieren")
        // The summary row lists the names, and the list shows each contact with relation, status
        // and rights in readable form.
        warte("Bernd Beispiel, Clara Muster")
        warte("Bernd Beispiel (Sohn) · Aktiv")
        warte("Clara Muster · Aktiv")
        warte("Benachrichtigungen, Plan sehen")
        warte("Verlauf sehen")
    }

    @Test
    fun aerzteZeileZeigtWartendeUndOeffnetDieAerzte() {
        // Waits for the start's sync first, so it cannot overwrite the invitation accepted next.
        ruhig()
        runBlocking {
            Container.api.arztEinladen(JSONObject().put("email", "praxis@example.org").put("name", "Dr. Adler")
                .put("einwilligung", true))
            ServerStandIn.einladungAnnehmen("praxis@example.org")
            Sync.ausfuehren(ctx)
        }
        mehr()
        // The doctors row counts the practices waiting for the user's confirmation.
        warte("1 wartet auf Ihre Bestätigung")
        tippe("Ärztinnen und Ärzte")
        warte("Dr. Adler")
        warte("WARTET AUF IHRE BESTÄTIGUNG")
        warte("Daten freigeben")
    }

    @Test
    fun portalLinksOeffnenDieSeitenDesServers() {
        mehr()
        // Each row opens a VIEW intent on the server's address plus its own path.
        for ((zeile, pfad) in listOf("Anna Beispiel" to "/konto", "Hilfe" to "/hilfe",
                "Datenschutz und Impressum" to "/datenschutz", "Kommunikation" to "/")) {
            tippe(zeile)
            geoeffnet().let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals(server.adresse + pfad, it.dataString) }
        }
        tippe("Vertrauenspersonen")
        // The contacts screen links to the portal's root.
        tippe("Im Portal verwalten")
        assertEquals(server.adresse + "/", geoeffnet().dataString)
    }

    @Test
    fun abmeldenFragtWarntUndFuehrtZurAnmeldung() {
        // Leaves one confirmation in the queue, so that sign-out warns about losing it.
        wartendeBestaetigung()
        mehr()
        tippe("Abmelden")
        warte("1 Bestätigung(en) sind noch nicht übertragen und gehen verloren. Erst synchronisieren?")
        // Cancelling keeps the session.
        imDialog("Abbrechen")
        weg("Abmelden?")
        assertTrue(Container.einst.angemeldet)
        tippe("Abmelden")
        imDialog("Abmelden")
        // Signing out leads to the sign-in screen, recognised by its e-mail field.
        warte("E-Mail-Adresse")
        assertFalse(Container.einst.angemeldet)
    }

    @Test
    fun nachUpdatesSuchenMeldetStandAngebotUndFehler() {
        mehr()
        tippe("Nach Updates suchen")
        // With no newer version offered, the check reports the current one.
        warte("Sie haben die neueste Version (0.36).")
        weg("Sie haben die neueste Version (0.36).")   // the snackbar covers the row
        // The server now offers a newer version, so the next check opens the offer dialog.
        ServerStandIn.fassungAnbieten(37, "0.37", ByteArray(16))
        tippe("Nach Updates suchen")
        warte("Neue Version 0.37")
        // Später closes the offer without installing it.
        imDialog("Später")
        weg("Neue Version 0.37")
        // With the server stopped, the check reports that it could not run.
        ServerStandIn.stop()
        tippe("Nach Updates suchen")
        warte("Prüfung nicht möglich: ", teil = true)
    }
}
