/*
 * Schedules one AlarmManager broadcast per open occurrence, using the occurrence id as the request
 * code so a later run can cancel the same PendingIntent. planen is the entry point: it cancels
 * every id stored in the settings and queries the open occurrences. It then computes each alarm
 * time through naechsterAlarm and faelligAb and stores the new id set and the earliest time back
 * into the settings. Exact alarms are used when the platform allows them, otherwise inexact alarms
 * that may still fire while idle.
 */
package de.lorvoro.neuesleben.erinnerung

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import de.lorvoro.neuesleben.daten.Container
import de.lorvoro.neuesleben.daten.FaelligkeitE

/**
 * Plant die Alarme für offene Fälligkeiten über den AlarmManager
 * (exakt, sofern erlaubt).
 */
object Alarmplaner {
    const val NACHFASS_MINUTEN = 5L

    /** Horizont: Alarme nur für die nächsten 2 Tage planen. */
    private const val FENSTER_MS = 2 * 24 * 60 * 60_000L

    /**
     * Before API 31 exact alarms need no permission, so only newer versions ask
     * canScheduleExactAlarms.
     */
    fun exaktErlaubt(context: Context): Boolean =
        Build.VERSION.SDK_INT < 31 ||
            context.getSystemService(AlarmManager::class.java)!!.canScheduleExactAlarms()

    /** Alarm-Broadcast für eine Fälligkeit. */
    private fun intent(context: Context, occId: Long): PendingIntent =
        PendingIntent.getBroadcast(
            context, occId.toInt(),
            Intent(context, AlarmEmpfaenger::class.java).putExtra("occurrence_id", occId),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

    /**
     * Bisher geplante Alarme verwerfen und für offene Fälligkeiten (ab 6 h
     * zurück) neu planen – höchstens 40 und nur innerhalb von FENSTER_MS.
     * Der früheste Zeitpunkt wird als nächster Alarm gespeichert.
     */
    suspend fun planen(context: Context) {
        Container.init(context)
        val am = context.getSystemService(AlarmManager::class.java)!!
        for (alt in Container.einst.geplanteAlarme) {
            // Stored entries that don't parse as Long are skipped; rebuilding the intent with the
            // same id matches the earlier PendingIntent, so cancel removes it.
            alt.toLongOrNull()?.let { am.cancel(intent(context, it)) }
        }

        val jetzt = System.currentTimeMillis()
        // Loads occurrences still open from six hours back, at most 60 rows; the limit of 40 below
        // trims further.
        val faellige = Container.db.faelligkeiten()
            .offeneAb(jetzt - 6 * 60 * 60_000L, 60)

        val geplant = mutableSetOf<String>()
        var naechsterEpoche = 0L
        for (f in faellige) {
            val zeit = naechsterAlarm(f, jetzt) ?: continue
            if (zeit > jetzt + FENSTER_MS) continue
            // Checked after the time filters, so only alarms that are actually scheduled count
            // toward the 40.
            if (geplant.size >= 40) break
            val pi = intent(context, f.id)
            if (exaktErlaubt(context)) am.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP, zeit, pi)
            else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, zeit, pi)
            geplant += f.id.toString()
            // 0 means nothing scheduled yet; if no occurrence qualifies, 0 is stored as
            // naechsterAlarm.
            if (naechsterEpoche == 0L || zeit < naechsterEpoche) naechsterEpoche = zeit
        }
        Container.einst.geplanteAlarme = geplant
        Container.einst.naechsterAlarm = naechsterEpoche
    }

    private const val NACHFASS_BIS_NACH_KARENZ_MS = 30L * 60_000

    /** Fälligkeit unter Berücksichtigung des Schlummerns. */
    fun faelligAb(f: FaelligkeitE): Long {
        val snooze = f.snoozedAm
        // A snooze counts only if it was set no earlier than one minute before the scheduled time,
        // so an older snooze is ignored; example: scheduledAt 10:00, snoozedAm 10:02 and
        // snoozeMinutes 10 give 10:12.
        if (snooze != null && snooze >= f.scheduledAt - 60_000) {
            return snooze + f.snoozeMinutes * 60_000L
        }
        return f.scheduledAt
    }

    /**
     * Nächster Alarmzeitpunkt: vor der Fälligkeit diese selbst, ungemeldet
     * sofort; nach dem Melden ein Nachfass-Alarm nach NACHFASS_MINUTEN, solange
     * er höchstens NACHFASS_BIS_NACH_KARENZ_MS nach Eskalation bzw. Fälligkeit
     * liegt – sonst null.
     */
    fun naechsterAlarm(f: FaelligkeitE, jetzt: Long): Long? {
        val faellig = faelligAb(f)
        if (faellig > jetzt) return faellig
        val gemeldet = f.gemeldetAm
        // If the occurrence was never reported, or was reported before its current due time, it
        // rings two seconds from now.
        if (gemeldet == null || gemeldet < faellig) return jetzt + 2000
        val nachfass = gemeldet + NACHFASS_MINUTEN * 60_000
        // Example: due 8:00, escalationAt 8:15, reported 8:40 gives a follow-up at 8:45, which
        // equals the 8:45 limit and is kept; reported 8:41 gives 8:46, past the limit, so null
        // ends the reminders.
        return if (nachfass <= maxOf(f.escalationAt, faellig) + NACHFASS_BIS_NACH_KARENZ_MS)
            maxOf(nachfass, jetzt + 2000) else null
    }

    /** Zwei Testalarme nach 5 s und 25 s. */
    fun testalarm(context: Context) {
        val am = context.getSystemService(AlarmManager::class.java)!!
        // The fixed request codes -1 and -2 give each test round its own PendingIntent, and runde
        // tells the receiver which round fired.
        for ((id, sekunden) in listOf(-1 to 5L, -2 to 25L)) {
            val pi = PendingIntent.getBroadcast(
                context, id,
                Intent(context, AlarmEmpfaenger::class.java)
                    .putExtra("test", true).putExtra("runde", if (id == -1) 1 else 2),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val zeit = System.currentTimeMillis() + sekunden * 1000
            if (exaktErlaubt(context)) am.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP, zeit, pi)
            else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, zeit, pi)
        }
    }
}
