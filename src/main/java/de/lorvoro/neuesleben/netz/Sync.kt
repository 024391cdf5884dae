/*
 * Sends every queued local action to the server in one batch and then replaces the local tasks,
 * occurrences and contacts with the server's snapshot, updating settings in Container.einst along
 * the way. Each per-action result decides whether the action leaves the queue or stays with an
 * error message. Results are applied before occurrences are merged, so only actions still queued
 * protect local occurrence state. Alarms are rescheduled only after a complete import. anstossen
 * and periodischPlanen run the whole routine in the background through SyncArbeit.
 */
package de.lorvoro.neuesleben.netz

import android.content.Context
import android.os.Build
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import de.lorvoro.neuesleben.BuildConfig
import de.lorvoro.neuesleben.daten.AufgabeE
import de.lorvoro.neuesleben.daten.Container
import de.lorvoro.neuesleben.daten.FaelligkeitE
import de.lorvoro.neuesleben.daten.KontaktE
import de.lorvoro.neuesleben.erinnerung.Alarmplaner
import java.time.Instant
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Der Abgleich mit dem Server.
 *
 * Zu jedem Abgleich gehen alle unbestätigten Aktionen als Stapel mit. Der Server bestätigt dabei
 * punktgenau; was bestätigt ist, verschwindet erst aus der Warteschlange, wenn
 * die Antwort da ist. Fällt der Anruf aus, bleibt es gemerkt — nichts geht verloren.
 */
object Sync {

    /**
     * Eine vom Server endgültig abgelehnte Aktion mit Bezeichnung (für die unüberhörbare
     * Meldung). null = nichts auszuräumen.
     */
    val abgelehnt = MutableStateFlow<String?>(null)

    /**
     * Returns false without contacting the server when not signed in, and true after a full
     * import. It throws ApiFehler when the call fails or the answer is incomplete, after storing
     * the message in letzterSyncFehler.
     */
    suspend fun ausfuehren(context: Context): Boolean {
        Container.init(context)
        val einst = Container.einst
        if (!einst.angemeldet) return false
        val db = Container.db

        // This snapshot is also used later to find a rejected action by its key.
        val offen = db.aktionen().alle()
        val stapel = JSONArray()
        for (a in offen) {
            stapel.put(
                JSONObject()
                    .put("idempotency_key", a.idempotencyKey)
                    .put("occurrence_id", a.occurrenceId)
                    .put("action", a.action)
                    .put("payload", a.payloadJson?.let { JSONObject(it) } ?: JSONObject())
                    .put("client_recorded_at", Instant.ofEpochMilli(a.clientRecordedAt).toString())
            )
        }

        val antwort = try {
            val roh = Container.api.sync(stapel, 14, VERLAUF_TAGE, geraeteName, BuildConfig.VERSION_NAME)
            // Nur vollständige Antworten werden importiert: fehlen `tasks` oder `occurrences`, gilt der Abgleich als fehlgeschlagen.
            if (!roh.has("tasks") || !roh.has("occurrences")) {
                // Status 0 makes an incomplete answer count as a network error, so SyncArbeit
                // retries it.
                throw ApiFehler(0, "antwort", "Der Server antwortet gerade nicht wie erwartet. Bitte später erneut versuchen.")
            }
            roh
        } catch (e: ApiFehler) {
            einst.letzterSyncFehler = e.message
            Log.w(TAG, "Sync fehlgeschlagen: ${e.message}")
            throw e
        }

        // A missing results array removes nothing, and actions without a matching result stay
        // queued unchanged.
        val results = antwort.optJSONArray("results") ?: JSONArray()
        for (i in 0 until results.length()) {
            val r = results.getJSONObject(i)
            val key = r.optString("idempotency_key")
            // Endgültig abgelehnte Aktionen werden verworfen, sonst ginge der Stapel bei jedem Abgleich erneut mit. Bei Rückgängig und Messwerten wird die Ablehnung gemeldet.
            if (!r.optBoolean("ok") && r.optBoolean("final")) {
                // Only undo and measurement rejections raise a notice. The text is the task name
                // and the server message joined by ": ", for example just the message if the
                // occurrence is not stored locally, or an empty string if both are missing.
                offen.firstOrNull { it.idempotencyKey == key }
                    ?.takeIf { it.action in setOf("undo", "measurement") }
                    ?.let { aktion ->
                        // Den Namen aus der lokalen Fälligkeit nehmen — liegt er nicht vor, geht der Hinweis trotzdem ohne Namen hinaus.
                        val benennung = listOfNotNull(
                            db.faelligkeiten().byId(aktion.occurrenceId)?.taskName,
                            r.optString("message").takeIf { it.isNotBlank() },
                        ).joinToString(": ")
                        einst.syncAbgelehnt = benennung
                        abgelehnt.value = benennung
                    }
            }
            // Three outcomes: ok deletes the action; a non-final rejection keeps it queued with
            // the message; a final rejection deletes it as well, after any notice.
            if (!r.optBoolean("ok") && !r.optBoolean("final")) db.aktionen().fehler(key, r.optString("message"))
            else db.aktionen().loeschen(key)
        }

        antwort.optJSONObject("profile")?.let {
            einst.profilName = it.optString("display_name")
            // A missing timezone keeps the current value, while a missing display name becomes an
            // empty string.
            einst.zeitzone = it.optString("timezone", einst.zeitzone)
        }

        val aufgaben = antwort.optJSONArray("tasks") ?: JSONArray()
        // Tasks are replaced wholesale, so any task absent from the answer disappears locally.
        db.aufgaben().leeren()
        db.aufgaben().upsertAll((0 until aufgaben.length()).map { aufgabeAus(aufgaben.getJSONObject(it)) })

        val faelligkeiten = antwort.optJSONArray("occurrences") ?: JSONArray()
        // The queue is re-read after the results loop, so only actions that are still queued count
        // here.
        val offeneIds = db.aktionen().alle().map { it.occurrenceId }.toSet()
        val server = (0 until faelligkeiten.length()).map { faelligkeitAus(faelligkeiten.getJSONObject(it)) }
        val merge = server.map { s ->
            val lokal = db.faelligkeiten().byId(s.id)
            when {
                // With a pending action, the local row is kept and only the server version is
                // taken. Otherwise the server row wins, but the local-only gemeldetAm is carried
                // over.
                s.id in offeneIds && lokal != null -> lokal.copy(version = s.version)
                lokal != null -> s.copy(gemeldetAm = lokal.gemeldetAm)
                else -> s
            }
        }
        db.faelligkeiten().upsertAll(merge)
        // Only occurrences named in the answer survive, including ones with pending actions. An
        // empty answer clears the table through leeren rather than passing an empty id list.
        if (merge.isNotEmpty()) db.faelligkeiten().loescheAusser(merge.map { it.id })
        else db.faelligkeiten().leeren()

        val kontakte = antwort.optJSONArray("contacts") ?: JSONArray()
        // Contacts are replaced wholesale like tasks, and permissions are stored as JSON text that
        // defaults to "[]".
        db.kontakte().leeren()
        db.kontakte().upsertAll((0 until kontakte.length()).map {
            val k = kontakte.getJSONObject(it)
            KontaktE(
                id = k.getLong("id"),
                name = k.optString("name"),
                relationship = k.text("relationship"),
                email = k.text("email"),
                phone = k.text("phone_e164"),
                statusLabel = k.optString("status_label"),
                permissionsJson = k.optJSONArray("permissions")?.toString() ?: "[]",
            )
        })

        antwort.optJSONObject("aerzte")?.let {
            // A missing key gives 0 for either count.
            einst.aerzteWarten = it.optInt("warten")
            einst.aerzteAktiv = it.optInt("aktiv")
        }
        einst.letzterSync = System.currentTimeMillis()
        einst.letzterSyncFehler = null
        // The device id is stored only when it is positive, so a missing or 0 value keeps the
        // previous id.
        if (antwort.optLong("device_id", 0L) > 0) einst.deviceId = antwort.getLong("device_id")

        // Die Alarme frisch planen.
        Alarmplaner.planen(context)
        return true
    }

    /**
     * A missing id makes getLong throw JSONException, which is not an ApiFehler, so SyncArbeit
     * ends with failure instead of retrying.
     */
    fun aufgabeAus(t: JSONObject) = AufgabeE(
        id = t.getLong("id"),
        type = t.optString("type"),
        name = t.optString("name"),
        instruction = t.optString("instruction"),
        unit = t.text("unit"),
        status = t.optString("status"),
        privacyLevel = t.optString("privacy_level", "private"),
        startDate = t.optString("start_date"),
        endDate = t.text("end_date"),
        timezone = t.optString("timezone", "Europe/Berlin"),
        schedulesJson = t.optJSONArray("schedules")?.toString() ?: "[]",
    )

    /**
     * Required timestamps that are missing or unparseable become 0. Optional ones become null,
     * except kontaktAlarmAb, which falls back to 0, and version, which defaults to 1.
     */
    fun faelligkeitAus(o: JSONObject) = FaelligkeitE(
        id = o.getLong("id"),
        taskId = o.getLong("task_id"),
        taskName = o.optString("task_name"),
        taskType = o.optString("task_type"),
        instruction = o.optString("instruction"),
        unit = o.text("unit"),
        privacyLevel = o.optString("privacy_level", "private"),
        scheduledAt = millis(o.optString("scheduled_at_utc")),
        localDate = o.optString("scheduled_local_date"),
        localTime = o.optString("scheduled_local_time"),
        timezone = o.optString("timezone", "Europe/Berlin"),
        escalationAt = millis(o.optString("effective_escalation_at_utc")),
        status = o.optString("status"),
        confirmedAt = o.text("confirmed_at_utc")?.let { millis(it) },
        snoozeCount = o.optInt("snooze_count"),
        canSnooze = o.optBoolean("can_snooze"),
        snoozeMinutes = o.optInt("snooze_minutes", 30),
        gracePeriodMinutes = o.optInt("grace_period_minutes", 30),
        assistanceBy = o.text("assistance_by"),
        version = o.optInt("version", 1),
        snoozedAm = o.text("snoozed_at_utc")?.let { millis(it) },
        kontaktAlarmAb = o.text("contact_alert_at_utc")?.let { millis(it) } ?: 0L,
        kontaktInformiert = o.optBoolean("contact_alerted"),
    )

    /**
     * Eine Zeitangabe im ISO-8601-Format als Millisekunden holen — ein kaputter Wert ergibt lieber 0,
     * als dass der ganze Abgleich abbricht.
     */
    private fun millis(iso: String) = try {
        // An empty string from optString also ends up as 0 here.
        Instant.parse(iso).toEpochMilli()
    } catch (e: Exception) {
        0L
    }

    /**
     * Sofort einen Abgleich anstoßen — nur mit Netzverbindung.
     */
    fun anstossen(context: Context) {
        // REPLACE swaps a still-pending run under the same name for this one, and failed attempts
        // back off exponentially starting at 30 seconds.
        val auftrag = OneTimeWorkRequestBuilder<SyncArbeit>()
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        WorkManager.getInstance(context)
            .enqueueUniqueWork("nl-sync-jetzt", ExistingWorkPolicy.REPLACE, auftrag)
    }

    /** In den Hintergrund: alle 15 Minuten abgleichen. */
    fun periodischPlanen(context: Context) {
        // 15 minutes is WorkManager's minimum periodic interval. KEEP leaves an existing schedule
        // in place, so repeated calls do not restart it.
        val arbeit = PeriodicWorkRequestBuilder<SyncArbeit>(15, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork("nl-sync", ExistingPeriodicWorkPolicy.KEEP, arbeit)
    }

    /**
     * trim drops the stray space when the manufacturer or model is empty.
     */
    private val geraeteName get() = "${Build.MANUFACTURER} ${Build.MODEL}".trim()

    private const val TAG = "Sync"
    const val VERLAUF_TAGE = 5
}

/** Liest ein Feld nur, wenn es wirklich belegt ist; "0" zählt nur bei "value". */
fun JSONObject.text(key: String): String? {
    // Returns null for a JSON null, a missing key, a blank value, the literal "null", or "0"
    // unless the key is "value". For example, {"unit":0} gives null, while {"value":0} gives "0".
    if (isNull(key)) return null
    val v = optString(key)
    if (v.isBlank() || v == "null" || v == "0" && key != "value") return null
    return v
}
