/*
 * Shared helpers for the reminder tests. They write occurrence rows straight into the Room
 * database held by Container, read them back, and inspect or drive what Robolectric's shadows
 * record. alarmFuer finds a scheduled alarm by the occurrence_id extra of its PendingIntent.
 * empfangen and warte let a test wait for a receiver's background work by running the main looper
 * in steps.
 */
package de.lorvoro.neuesleben.erinnerung

import android.app.AlarmManager
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import de.lorvoro.neuesleben.daten.Container
import de.lorvoro.neuesleben.daten.FaelligkeitE
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowLooper

/** An occurrence as Sync stores it, written straight into Room. */
internal fun faelligkeit(
    id: Long, name: String, faellig: Long, typ: String = "medication", status: String = "DUE",
    schieben: Boolean = true, gemeldet: Long? = null, privat: String = "private",
) = FaelligkeitE(
    id = id, taskId = id, taskName = name, taskType = typ, instruction = "Eine Tablette", unit = null,
    privacyLevel = privat, scheduledAt = faellig, localDate = "", timezone = TimeZone.getDefault().id,
    localTime = SimpleDateFormat("HH:mm").format(Date(faellig)), escalationAt = faellig + 30 * 60_000L,
    status = status, confirmedAt = null, snoozeCount = 0, canSnooze = schieben, snoozeMinutes = 10,
    gracePeriodMinutes = 30, assistanceBy = null, version = 1, gemeldetAm = gemeldet,
)

/**
 * Blocks the test thread until the upsert is done, so the rows exist before the code under test
 * reads them.
 */
internal fun speichern(vararg f: FaelligkeitE) = runBlocking { Container.db.faelligkeiten().upsertAll(f.toList()) }

/**
 * The !! makes a missing row fail the test at once.
 */
internal fun zeile(id: Long) = runBlocking { Container.db.faelligkeiten().byId(id)!! }

internal fun wecker(ctx: Context): ShadowAlarmManager = shadowOf(ctx.getSystemService(AlarmManager::class.java))

/** The planned alarm of occurrence [id] (the broadcast to AlarmEmpfaenger), or null. */
internal fun alarmFuer(ctx: Context, id: Long) = wecker(ctx).scheduledAlarms
    .firstOrNull { shadowOf(it.operation).savedIntent.getLongExtra("occurrence_id", 0) == id }

/** Delivers the broadcast just sent to receiver [T] and waits until its background work (goAsync) is done. */
internal inline fun <reified T : BroadcastReceiver> empfangen(ctx: Context) {
    ShadowLooper.idleMainLooper()
    // single fails unless exactly one registered receiver is of type T, so a test with none or
    // with two such receivers stops here.
    val empfaenger = shadowOf(ctx as Application).registeredReceivers.map { it.broadcastReceiver }.single { it is T }
    // Polls the future of the receiver's original PendingResult, the object that goAsync hands
    // out, until it reports done.
    warte { shadowOf(shadowOf(empfaenger).originalPendingResult).future.isDone }
}

/** Runs the main looper until [bedingung] holds. */
internal fun warte(bedingung: () -> Boolean) {
    // The limit is ten seconds of wall time. If the condition is still false after that, check
    // throws IllegalStateException with Zeit abgelaufen.
    val bis = System.currentTimeMillis() + 10_000
    while (!bedingung()) {
        check(System.currentTimeMillis() < bis) { "Zeit abgelaufen" }
        ShadowLooper.idleMainLooper()
        // Sleeping between looper runs lets work on other threads move on. The condition is tested
        // first, so one that already holds returns without idling the looper.
        Thread.sleep(20)
    }
}
