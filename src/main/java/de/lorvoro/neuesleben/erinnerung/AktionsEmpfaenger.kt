/*
 * Handles a press on a reminder notification button by passing the occurrence id and the action
 * string to Aktionen.lokal on an IO coroutine.
 */
package de.lorvoro.neuesleben.erinnerung

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import de.lorvoro.neuesleben.daten.Aktionen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Die Knöpfe der Erinnerungsmeldung (taken, completed, snooze, skipped). */
class AktionsEmpfaenger : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing id becomes 0L. A missing aktion ends the receiver before any work starts.
        val occId = intent.getLongExtra("occurrence_id", 0L)
        val aktion = intent.getStringExtra("aktion") ?: return
        // goAsync keeps the broadcast alive until finish() runs in finally, even if Aktionen.lokal
        // throws.
        val ergebnis = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try { Aktionen.lokal(context.applicationContext, occId, aktion) } finally { ergebnis.finish() }
        }
    }
}
