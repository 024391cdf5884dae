package de.lorvoro.neuesleben.daten

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import java.util.UUID

/**
 * Speicher für die Anmeldung (Access-Token, Refresh-Token) und die Einstellungen.
 * Verschlüsselt über EncryptedSharedPreferences; bei defektem Keystore unverschlüsselter Ersatz.
 */
class Einstellungen(kontext: Context) {

    /**
     * If building the master key or opening the encrypted file throws, all values go to the
     * separate file nl_fallback, and values stored in one file are not visible through the other.
     */
    private val prefs: SharedPreferences = run {
        try {
            val masterKey = MasterKey.Builder(kontext)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            EncryptedSharedPreferences.create(
                kontext,
                "nl_geschuetzt",
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        } catch (e: Exception) {
            // Fallback bei defektem Keystore — damit die App nicht abstürzt
            kontext.getSharedPreferences("nl_fallback", Context.MODE_PRIVATE)
        }
    }

    /** Betriebszustand ohne Zugangsdaten (Meldungskennungen, Protokoll) — unverschlüsselt. */
    private val betrieb: SharedPreferences =
        kontext.getSharedPreferences("nl_betrieb", Context.MODE_PRIVATE)

    /**
     * apply() updates memory at once and writes to disk asynchronously.
     */
    var accessToken: String?
        get() = prefs.getString("access", null)
        set(v) { prefs.edit().putString("access", v).apply() }

    var refreshToken: String?
        get() = prefs.getString("refresh", null)
        set(v) { prefs.edit().putString("refresh", v).apply() }

    var email: String?
        get() = prefs.getString("email", null)
        set(v) { prefs.edit().putString("email", v).apply() }

    /** Konten, für die Cloud-Sync abgelehnt wurde. */
    var syncAbgelehnt: String?
        get() = prefs.getString("sync_abgelehnt", null)
        set(v) { prefs.edit().putString("sync_abgelehnt", v).apply() }

    var profilName: String?
        get() = prefs.getString("profil_name", null)
        set(v) { prefs.edit().putString("profil_name", v).apply() }

    /**
     * Europe/Berlin is used while no zone has been stored.
     */
    var zeitzone: String
        get() = prefs.getString("tz", "Europe/Berlin") ?: "Europe/Berlin"
        set(v) { prefs.edit().putString("tz", v).apply() }

    /** Geräte-ID; 0 = keine. */
    var deviceId: Long
        get() = prefs.getLong("device_id", 0)
        set(v) { prefs.edit().putLong("device_id", v).apply() }

    /**
     * 0 means never synced, including after abmelden.
     */
    var letzterSync: Long
        get() = prefs.getLong("letzter_sync", 0)
        set(v) { prefs.edit().putLong("letzter_sync", v).apply() }

    /** Ergebnis des letzten Abgleichs: null = ohne Fehler, sonst die Fehlermeldung. */
    var letzterSyncFehler: String?
        get() = prefs.getString("sync_fehler", null)
        set(v) { prefs.edit().putString("sync_fehler", v).apply() }

    /** Zeitpunkt des nächsten geplanten Alarms. */
    var naechsterAlarm: Long
        get() = prefs.getLong("naechster_alarm", 0)
        set(v) { prefs.edit().putLong("naechster_alarm", v).apply() }

    /** Kennungen aller aktuell geplanten Alarme. */
    var geplanteAlarme: Set<String>
        get() = prefs.getStringSet("alarme", emptySet()) ?: emptySet()
        set(v) { prefs.edit().putStringSet("alarme", v).apply() }

    // Zugang merken (abschaltbar über zugangMerken)
    var gemerkteEmail: String?
        get() = prefs.getString("merk_email", null)
        set(v) { prefs.edit().putString("merk_email", v).apply() }
    var gemerktesPasswort: String?
        get() = prefs.getString("merk_pass", null)
        set(v) { prefs.edit().putString("merk_pass", v).apply() }
    /**
     * Remembering credentials is on until explicitly switched off.
     */
    var zugangMerken: Boolean
        get() = prefs.getBoolean("merk_an", true)
        set(v) { prefs.edit().putBoolean("merk_an", v).apply() }

    /** Eigener Klingelton als URI-Text; null = Standard. */
    var alarmTon: String?
        get() = prefs.getString("alarm_ton", null)
        set(v) { prefs.edit().putString("alarm_ton", v).apply() }

    /** Wie Fälligkeiten gemeldet werden: "ton", "vibration" oder "bildschirm".
     *  Altbestand (nur alarm_vib vorhanden): an = ton, aus = vibration. */
    var alarmSignal: String
        get() = prefs.getString("alarm_signal", null)
            ?: if (prefs.getBoolean("alarm_vib", true)) "ton" else "vibration"
        set(v) { prefs.edit().putString("alarm_signal", v).apply() }
    /**
     * Only "ton" plays sound. Vibration is on for "ton" and "vibration" and off only for
     * "bildschirm", so any unknown value vibrates silently.
     */
    val alarmTonAn: Boolean get() = alarmSignal == "ton"
    val alarmVibrationAn: Boolean get() = alarmSignal != "bildschirm"

    /** Wiederholtes Klingeln bis zur Bestätigung (Standard an). */
    var alarmDauerklingeln: Boolean
        get() = prefs.getBoolean("alarm_dauer", true)
        set(v) { prefs.edit().putBoolean("alarm_dauer", v).apply() }

    /** Dunkles Farbschema (Standard aus). */
    var dunkel: Boolean
        get() = prefs.getBoolean("dunkel", false)
        set(v) { prefs.edit().putBoolean("dunkel", v).apply() }

    /** Wurde die Erklärung der Berechtigungen schon beantwortet? */
    var rechteErklaert: Boolean
        get() = prefs.getBoolean("rechte_erklaert", false)
        set(v) { prefs.edit().putBoolean("rechte_erklaert", v).apply() }

    var aerzteWarten: Int
        get() = prefs.getInt("aerzte_warten", 0)
        set(v) { prefs.edit().putInt("aerzte_warten", v).apply() }
    var aerzteAktiv: Int
        get() = prefs.getInt("aerzte_aktiv", 0)
        set(v) { prefs.edit().putInt("aerzte_aktiv", v).apply() }

    // Zuletzt genutzte Meldungskennung je Fälligkeit; 0 entfernt den Eintrag.
    // Unverschlüsselt im Betriebsspeicher.
    fun letzteMeldungsId(occId: Long): Int = betrieb.getInt("nid_$occId", 0)
    /**
     * A read of a removed key returns 0 again, so 0 means "none" both ways.
     */
    fun letzteMeldungsId(occId: Long, id: Int) {
        betrieb.edit().apply { if (id == 0) remove("nid_$occId") else putInt("nid_$occId", id) }.apply()
    }

    /** Protokoll der letzten Weckereignisse (neueste zuerst, höchstens 30). */
    val alarmProtokoll: List<String>
        get() = (betrieb.getString("protokoll", "") ?: "").lines().filter { it.isNotBlank() }
    /**
     * The new line goes first and the list is cut to 30, so with 30 entries the oldest drops. A
     * line containing a newline is read back as several entries.
     */
    fun protokoll(zeile: String) {
        val neu = (listOf(zeile) + alarmProtokoll).take(30)
        betrieb.edit().putString("protokoll", neu.joinToString("\n")).apply()
    }

    /** Server-URL — kein Einstellungsfeld; Tests und Läufe setzen sie über die Systemeigenschaft neuesleben.server. */
    val server: String get() = System.getProperty("neuesleben.server", "https://server.example")

    /** Anonyme, pro Installation feste Kennung. */
    val installationId: String
        get() = prefs.getString("installation", null) ?: UUID.randomUUID().toString().also {
            // Created and stored on the first read, then returned unchanged. abmelden keeps it,
            // but falling back to nl_fallback produces a new one.
            prefs.edit().putString("installation", it).apply()
        }

    /**
     * An empty token counts as logged out, just like null.
     */
    val angemeldet: Boolean get() = !accessToken.isNullOrEmpty()

    /**
     * Removes login and sync state only. Installation ID, remembered credentials, sync_abgelehnt,
     * sync_fehler, planned alarms and all alarm and display settings stay.
     */
    fun abmelden() {
        prefs.edit().remove("access").remove("refresh").remove("email")
            .remove("profil_name").remove("device_id").remove("letzter_sync")
            .remove("aerzte_warten").remove("aerzte_aktiv")
            .apply()
    }

    /**
     * These must match the literals used in alarmSignal, alarmTonAn and alarmVibrationAn, or the
     * comparisons stop matching stored values.
     */
    companion object {
        const val SIGNAL_TON = "ton"
        const val SIGNAL_VIBRATION = "vibration"
        const val SIGNAL_BILDSCHIRM = "bildschirm"
    }
}
