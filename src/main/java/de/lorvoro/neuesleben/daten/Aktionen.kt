/*
 * Applies a user action to one due item locally and queues it for upload. lokal loads the row,
 * derives the new status from the action and raises its version. It then writes the row and an
 * outbox entry, closes that item's notification, replans alarms and triggers sync.
 */
package de.lorvoro.neuesleben.daten

import android.content.Context

import de.lorvoro.neuesleben.erinnerung.Alarmplaner
import de.lorvoro.neuesleben.erinnerung.Benachrichtigungen
import de.lorvoro.neuesleben.netz.Sync

import java.util.UUID

import org.json.JSONObject

object Aktionen {
    /**
     * Wendet eine Aktion sofort lokal an, legt sie in die Ausgangsbox-Warteschlange und stößt den
     * Sync an. Die `version` der Zeile steigt (Optimistic-Concurrency).
     */
    suspend fun lokal(
        context: Context,
        occId: Long,
        action: String,
        payload: JSONObject? = null,
        wann: Long? = null,
    ): FaelligkeitE? {
        // Returns at once if the Container is already set up, so this is cheap after App.onCreate.
        Container.init(context)
        val db = Container.db
        // An unknown id returns null and writes nothing.
        val alt = db.faelligkeiten().byId(occId) ?: return null
        // Zeitpunkt liegt nie in der Zukunft.
        val zeitpunkt = (wann ?: System.currentTimeMillis()).coerceAtMost(System.currentTimeMillis())
        // An unknown action, or snooze when canSnooze is false, returns the old row unchanged,
        // with no outbox entry and no sync. For example, undo on an item scheduled before
        // zeitpunkt becomes DUE.
        val neu = when (action) {
            "completed", "measurement" -> alt.copy(status = "COMPLETED", confirmedAt = zeitpunkt)
            "taken" -> alt.copy(status = "TAKEN_SELF", confirmedAt = zeitpunkt)
            "skipped" -> alt.copy(status = "SKIPPED", confirmedAt = zeitpunkt)
            "snooze" -> if (!alt.canSnooze) return alt else alt.copy(
                status = if (alt.status in setOf("SCHEDULED", "DUE", "SNOOZED_ONCE")) "SNOOZED_ONCE" else alt.status,
                snoozeCount = alt.snoozeCount + 1,
                snoozedAm = zeitpunkt,
            )
            "undo" -> alt.copy(status = if (alt.scheduledAt <= zeitpunkt) "DUE" else "SCHEDULED", confirmedAt = null)
            else -> return alt
        }.copy(version = alt.version + 1, lokalGeaendert = true)     // Instanz-Optimistic-Concurrency
        // The row update and the outbox entry share the same zeitpunkt, which also sets the upload
        // order.
        db.faelligkeiten().update(neu)
        // A fresh random key on every call means two taps queue two separate actions, not one.
        db.aktionen().insert(
            AktionE("app-${UUID.randomUUID()}", occId, action, payload?.toString(), zeitpunkt)
        )
        Benachrichtigungen.schliessen(context, occId)
        Alarmplaner.planen(context)
        Sync.anstossen(context)
        return neu
    }
}
