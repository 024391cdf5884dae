/*
 * Tests the reminder notification's buttons. Tapping one updates the occurrence, removes the
 * notification, stops the sound and cancels or moves the alarm. klingeln starts ErinnerungsDienst
 * for an id and drives its lifecycle by hand, returning the foreground notification. knopf sends
 * the chosen action's PendingIntent and delivers it to AktionsEmpfaenger.
 */
package de.lorvoro.neuesleben.erinnerung

import android.app.Application
import android.app.NotificationManager
import de.lorvoro.neuesleben.ServerRegel
import de.lorvoro.neuesleben.daten.Container
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The buttons of the reminder notification. */
@RunWith(RobolectricTestRunner::class)
class AktionsEmpfaengerTest {
    @get:Rule
    val server = ServerRegel()
    private val ctx get() = server.context
    private val nm get() = shadowOf(ctx.getSystemService(NotificationManager::class.java))

    /** The reminder rings for [id] as after an alarm: the service runs with its notification. */
    private fun klingeln(id: Long) = run {
        // The intent that starten queued is taken from nextStartedService, so the service runs
        // with exactly what was sent.
        assertTrue(ErinnerungsDienst.starten(ctx, id, false, 1))
        val d = Robolectric.buildService(ErinnerungsDienst::class.java,
            shadowOf(ctx as Application).nextStartedService).create().startCommand(0, 1).get()
        assertTrue(Alarmklang.laeuft)
        assertEquals(1, nm.allNotifications.size)
        shadowOf(d).lastForegroundNotification
    }

    private fun knopf(n: android.app.Notification, titel: String) {
        // first throws if no action carries that title, so a renamed button fails here.
        n.actions.first { it.title.toString() == titel }.actionIntent.send()
        empfangen<AktionsEmpfaenger>(ctx)
    }

    @Test
    fun einKnopfAendertDieFaelligkeitSchliesstDieMeldungUndVerstummt() {
        val jetzt = System.currentTimeMillis()
        // Both occurrences were due a minute ago and reported 30 s ago, so planen gives each an
        // alarm that the buttons must then change.
        speichern(faelligkeit(7, "Ibuprofen", jetzt - 60_000, gemeldet = jetzt - 30_000),
            faelligkeit(8, "Spaziergang", jetzt - 60_000, typ = "general", gemeldet = jetzt - 30_000))
        runBlocking { Alarmplaner.planen(ctx) }

        knopf(klingeln(7), "Eingenommen")
        assertTrue(!Alarmklang.laeuft && nm.allNotifications.isEmpty())
        assertEquals("TAKEN_SELF", zeile(7).status)
        // Taking the dose removes the occurrence's alarm entirely.
        assertEquals(null, alarmFuer(ctx, 7))
        // The single queued action "taken" is what a later sync sends.
        assertEquals(listOf("taken"), runBlocking { Container.db.aktionen().alle() }.map { it.action })

        knopf(klingeln(8), "10 Min")
        assertTrue(!Alarmklang.laeuft && nm.allNotifications.isEmpty())
        val f = zeile(8)
        assertEquals("SNOOZED_ONCE", f.status)
        // Snoozing plans the alarm 10 minutes after snoozedAm: snoozed at t gives t + 600000 ms.
        assertEquals(f.snoozedAm!! + 10 * 60_000, alarmFuer(ctx, 8)!!.triggerAtTime)
    }
}
