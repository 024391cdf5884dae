/*
 * Drives the alarm path end to end. The rule logs in, creates a daily medication due one minute
 * ago and syncs, so an open occurrence and its alarm exist before each test. The first test fires
 * that alarm, checks the logged report and the follow-up alarm, then runs the started service. It
 * then checks the sound, vibration, full-screen intent, buttons and five-minute ring limit. The
 * second test fires both test alarms and checks their rounds and the second service's
 * notification.
 */
package de.lorvoro.neuesleben.erinnerung

import android.app.Application
import android.app.Notification
import android.content.Intent
import android.os.VibratorManager
import de.lorvoro.neuesleben.ServerRegel
import de.lorvoro.neuesleben.daten.Container
import de.lorvoro.neuesleben.netz.Sync
import de.lorvoro.neuesleben.ui.AlarmActivity
import de.lorvoro.neuesleben.ui.HauptActivity
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer

/** An alarm fires (from an occurrence the stand-in computed) and the test alarm. */
@RunWith(RobolectricTestRunner::class)
class AlarmEmpfaengerTest {
    /** A daily task due a minute ago in the account's zone; the sync stores its occurrences and plans. */
    @get:Rule
    val server = ServerRegel(angemeldet = true, vorher = { ctx ->
        val vorhin = LocalDateTime.now(ZoneId.of("Europe/Berlin")).minusMinutes(1)
        Container.api.aufgabeAnlegen(JSONObject().put("type", "medication").put("name", "Ibuprofen")
            .put("instruction", "Eine Tablette").put("start_date", vorhin.toLocalDate().toString())
            .put("schedules", JSONArray().put(JSONObject().put("time", vorhin.toLocalTime().toString().take(5)))))
        Sync.ausfuehren(ctx)
    })
    private val ctx get() = server.context

    /** Runs the service that the receiver started, as Android would. */
    private fun dienst(start: Intent = shadowOf(ctx as Application).nextStartedService) =
        Robolectric.buildService(ErinnerungsDienst::class.java, start).create().startCommand(0, 1).get()

    private fun vibrator() = ctx.getSystemService(VibratorManager::class.java)!!.defaultVibrator

    @Test
    fun einAlarmMeldetKlingeltZeigtDieMeldungUndPlantDenNachfass() {
        // MediaInfo(600_000, 0) reports a ten-minute sound with no preparation delay, so only the
        // service's own limit can stop it.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(600_000, 0) }
        // The rule's task one minute in the past guarantees that such an occurrence exists.
        val f = runBlocking { Container.db.faelligkeiten().offene() }.first { it.scheduledAt < System.currentTimeMillis() }
        val alarm = alarmFuer(ctx, f.id)!!
        // An unreported due occurrence is planned at about now + 2000 ms, so its trigger must not
        // be later.
        assertTrue(alarm.triggerAtTime <= System.currentTimeMillis() + 2000)
        wecker(ctx).fireAlarm(alarm)
        empfangen<AlarmEmpfaenger>(ctx)

        val gemeldet = zeile(f.id).gemeldetAm!!
        // Once reported, the next alarm is the follow-up: reported at t gives t + 300000 ms.
        assertEquals(gemeldet + 5 * 60_000, alarmFuer(ctx, f.id)!!.triggerAtTime)
        val log = Container.einst.alarmProtokoll.single()
        assertTrue(log, log.contains("Ibuprofen: Meldung mit Knöpfen (Gerät entsperrt) · Dienst klingelt"))

        val d = dienst()
        assertTrue(Alarmklang.laeuft && Alarmklang.spielerVorhanden && shadowOf(vibrator()).isVibrating)
        val n = shadowOf(d).lastForegroundNotification
        // savedIntent exposes the Intent inside the full-screen PendingIntent, so its target and
        // extras can be checked.
        val vollbild = shadowOf(n.fullScreenIntent).savedIntent
        assertEquals(AlarmActivity::class.java.name, vollbild.component!!.className)
        assertEquals(f.id, vollbild.getLongExtra("occurrence_id", 0))
        assertEquals(listOf("Eingenommen", "30 Min", "Auslassen"), n.actions.map { it.title.toString() })

        // Ringing until a reaction lasts at most five minutes a round.
        ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES)
        assertFalse(Alarmklang.laeuft)
        assertTrue(shadowOf(d).isStoppedBySelf)
    }

    @Test
    fun derTestalarmLaeuftZweiRundenImTestmodus() {
        Alarmplaner.testalarm(ctx)
        val jetzt = System.currentTimeMillis()
        val alarme = wecker(ctx).scheduledAlarms.filter { shadowOf(it.operation).savedIntent.getBooleanExtra("test", false) }
            .sortedBy { it.triggerAtTime }
        // Adding 500 before dividing rounds to whole seconds: 4998 ms ahead gives (4998 + 500) /
        // 1000 = 5.
        assertEquals(listOf(5L, 25L), alarme.map { (it.triggerAtTime - jetzt + 500) / 1000 })
        for (alarm in alarme) {
            wecker(ctx).fireAlarm(alarm)
            empfangen<AlarmEmpfaenger>(ctx)
        }
        val log = Container.einst.alarmProtokoll
        assertTrue(log[0], log[0].contains("Testalarm (Nachfass): Meldung mit Knöpfen"))
        assertTrue(log[1], log[1].contains("Testalarm: Meldung mit Knöpfen"))

        // generateSequence stops at the first null, collecting every intent started and not yet
        // taken.
        val gestartet = generateSequence { shadowOf(ctx as Application).nextStartedService }.toList()
        assertEquals(listOf(1, 2), gestartet.map { it.getIntExtra("runde", 0) })
        // Only the second intent, round 2, is run. Its notification has no buttons, and tapping it
        // opens HauptActivity.
        val n = shadowOf(dienst(gestartet[1])).lastForegroundNotification
        assertTrue(Alarmklang.laeuft && gestartet.all { it.getBooleanExtra("test", false) })
        assertEquals("Testalarm (Nachfass)", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(0, n.actions?.size ?: 0)
        assertEquals(HauptActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
        val vollbild = shadowOf(n.fullScreenIntent).savedIntent
        assertTrue(vollbild.getBooleanExtra("test", false))
        ErinnerungsDienst.beenden(ctx, -1L)
        assertFalse(Alarmklang.laeuft)
    }
}
