/*
 * Handles each alarm broadcast on an IO coroutine kept open with goAsync, so the suspend work in
 * ausloesen can finish before the receiver is released.
 */
package de.lorvoro.neuesleben.erinnerung

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import de.lorvoro.neuesleben.daten.Container
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Empfängt die Alarme, die [Alarmplaner] stellt: meldet die Fälligkeit, lässt sie über
 * [Benachrichtigungen.erinnerung] klingeln, schreibt das Ergebnis ins Alarmprotokoll und plant
 * den Nachfass-Alarm. Testalarme (test, runde) laufen genauso mit einer Pseudo-Fälligkeit.
 */
class AlarmEmpfaenger : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val ergebnis = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try { ausloesen(context.applicationContext, intent) } finally { ergebnis.finish() }
        }
    }

    private suspend fun ausloesen(context: Context, intent: Intent) {
        // Container is initialised before einst and db are read from it.
        Container.init(context)
        val einst = Container.einst
        // Timestamp for the log line: day, month, hours and minutes in German style, with no year.
        val uhr = SimpleDateFormat("dd.MM. HH:mm", Locale.GERMANY).format(Date())
        // Test alarms return here, before the database is read. They write nothing to it and plan
        // no further alarm.
        if (intent.getBooleanExtra("test", false)) {
            val runde = intent.getIntExtra("runde", 1)
            val f = Benachrichtigungen.testFaelligkeit(runde, einst.zeitzone)
            val was = Benachrichtigungen.erinnerung(context, f, test = true, runde = runde)
            einst.protokoll("$uhr · ${f.taskName}: $was${Lautstaerke.protokollZusatz(context)}")
            return
        }
        val occId = intent.getLongExtra("occurrence_id", 0L)
        val dao = Container.db.faelligkeiten()
        // Nur noch offene Fälligkeiten klingeln.
        val f = dao.offene().firstOrNull { it.id == occId } ?: return
        // The occurrence is marked as reported with the current time before it rings.
        dao.gemeldet(occId, System.currentTimeMillis())
        val was = Benachrichtigungen.erinnerung(context, f)
        einst.protokoll("$uhr · ${f.taskName}: $was${Lautstaerke.protokollZusatz(context)}")
        // Plans again after ringing, so the follow-up alarm and later alarms are set.
        Alarmplaner.planen(context)
    }
}
