/*
 * Tests how Alarmplaner.planen turns stored occurrences into AlarmManager alarms and records them
 * in Container.einst. It also tests the naechsterAlarm rule and replanning by NeustartEmpfaenger
 * after a boot and after an update. Every time is an offset from jetzt, and std is one hour in
 * milliseconds.
 */
package de.lorvoro.neuesleben.erinnerung

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import de.lorvoro.neuesleben.ServerRegel
import de.lorvoro.neuesleben.daten.Container
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlarmManager

/** Planning, and planning again after a restart or an update of the app. */
@RunWith(RobolectricTestRunner::class)
class AlarmplanerTest {
    @get:Rule
    val server = ServerRegel()
    private val ctx get() = server.context
    private val jetzt = System.currentTimeMillis()
    private val std = 3_600_000L

    @Test
    fun planenStelltEinenAlarmJeOffenerFaelligkeit() {
        // Only id 1 is open and inside the window, so exactly one alarm and one stored id must
        // follow.
        speichern(
            faelligkeit(1, "Ibuprofen", jetzt + std, status = "SCHEDULED"),
            faelligkeit(2, "Gestern", jetzt - 7 * std),                      // older than six hours
            faelligkeit(3, "Übermorgen", jetzt + 49 * std, status = "SCHEDULED"), // beyond two days
            faelligkeit(4, "Erledigt", jetzt + std, status = "COMPLETED"),
        )
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        runBlocking { Alarmplaner.planen(ctx) }
        val alarm = alarmFuer(ctx, 1)!!
        assertEquals(jetzt + std, alarm.triggerAtTime)
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.windowLengthMs)
        assertEquals(1, wecker(ctx).scheduledAlarms.size)
        assertEquals(setOf("1"), Container.einst.geplanteAlarme)
        assertEquals(jetzt + std, Container.einst.naechsterAlarm)

        // At most 40; without the exact-alarm permission an inexact alarm; stored alarms are cancelled.
        speichern(faelligkeit(1, "Ibuprofen", jetzt + std, status = "COMPLETED"))
        // This gives 45 open occurrences 100 to 144 minutes ahead, more than the cap of 40. Id
        // 100, the earliest, must be among those kept.
        speichern(*(100L..144L).map { faelligkeit(it, "Nr. $it", jetzt + it * 60_000, status = "SCHEDULED") }.toTypedArray())
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        runBlocking { Alarmplaner.planen(ctx) }
        assertEquals(40, wecker(ctx).scheduledAlarms.size)
        assertNotNull(alarmFuer(ctx, 100))
        // Id 1 is now completed, so its earlier alarm must be cancelled.
        assertNull(alarmFuer(ctx, 1))
        assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, alarmFuer(ctx, 100)!!.windowLengthMs)

        // The alarm time: the snoozed time, at once when unreported, the follow-up after reporting,
        // nothing once the follow-up would fall past escalation + 30 minutes.
        val f = faelligkeit(5, "Ibuprofen", jetzt - 10 * 60_000)
        assertEquals(jetzt + 2000, Alarmplaner.naechsterAlarm(f, jetzt))
        // Snoozed 3 minutes ago, a 10-minute snooze puts the alarm at jetzt + 7 min.
        assertEquals(jetzt + 7 * 60_000, Alarmplaner.naechsterAlarm(f.copy(snoozedAm = jetzt - 3 * 60_000), jetzt))
        // Reported one minute ago, the follow-up 5 minutes after reporting falls at jetzt + 4 min.
        assertEquals(jetzt + 4 * 60_000, Alarmplaner.naechsterAlarm(f.copy(gemeldetAm = jetzt - 60_000), jetzt))
        // Reported 56 minutes after jetzt, the follow-up would come 71 minutes after the scheduled
        // time. That is past the cutoff, so there is no alarm.
        assertNull(Alarmplaner.naechsterAlarm(f.copy(gemeldetAm = jetzt + 56 * 60_000), jetzt + 56 * 60_000))
    }

    @Test
    fun nachNeustartUndUpdateWerdenDieAlarmeNeuGeplant() {
        speichern(faelligkeit(1, "Ibuprofen", jetzt + std, status = "SCHEDULED"))
        // The broadcast is only delivered to NeustartEmpfaenger by empfangen, which must replan
        // from the stored rows.
        ctx.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        empfangen<NeustartEmpfaenger>(ctx)
        assertEquals(jetzt + std, alarmFuer(ctx, 1)!!.triggerAtTime)

        speichern(faelligkeit(2, "Vitamin D", jetzt + 2 * std, status = "SCHEDULED"))
        ctx.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        empfangen<NeustartEmpfaenger>(ctx)
        assertNotNull(alarmFuer(ctx, 2))
        // After an update also the notice on the full-screen permission (which Robolectric's device lacks).
        val hinweis = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Bitte Vollbild wieder erlauben", hinweis.extras.getString(Notification.EXTRA_TITLE))
    }
}
