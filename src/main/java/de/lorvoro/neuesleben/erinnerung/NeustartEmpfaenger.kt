package de.lorvoro.neuesleben.erinnerung

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Nach einem Neustart des Geräts und nach einem Update der App sind die Alarme fort: neu planen.
 * Nach einem Update zudem auf eine verlorene Vollbild-Erlaubnis hinweisen.
 */
class NeustartEmpfaenger : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val ergebnis = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                Alarmplaner.planen(context.applicationContext)
                if (intent.action == Intent.ACTION_MY_PACKAGE_REPLACED)
                    Benachrichtigungen.vollbildHinweis(context.applicationContext)
            } finally { ergebnis.finish() }
        }
    }
}
