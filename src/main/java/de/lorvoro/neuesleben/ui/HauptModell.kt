/*
 * Holds the UI's shared state: the login flag, the due items, tasks, contacts and pending-action
 * count read as flows from the local database, and the sync progress, last sync time, last error
 * and a one-off message. Changes made on the server (tasks, measurements, doctor invitations) go
 * through the API and are then followed by Sync.ausfuehren, so the database flows pick up the
 * result. synchronisieren runs in the background and records its own errors. The suspend methods
 * run in the caller's coroutine and pass exceptions on to it, except where an ApiFehler is caught
 * below.
 */
package de.lorvoro.neuesleben.ui

import android.app.Application
import android.content.Context
import android.os.Build

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import de.lorvoro.neuesleben.BuildConfig
import de.lorvoro.neuesleben.Aktualisierung
import de.lorvoro.neuesleben.daten.Aktionen
import de.lorvoro.neuesleben.daten.Container
import de.lorvoro.neuesleben.daten.FaelligkeitE
import de.lorvoro.neuesleben.erinnerung.Alarmplaner
import de.lorvoro.neuesleben.netz.ApiFehler
import de.lorvoro.neuesleben.netz.Sync

import java.util.TimeZone

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Gemeinsamer Zustand der Oberfläche.
 */
class HauptModell(app: Application) : AndroidViewModel(app) {

    private val db = Container.db
    val einst = Container.einst
    private val api = Container.api

    /**
     * Starts from the stored login flag. It is set true after login, and false on logout or when a
     * sync reports that the session has ended.
     */
    val angemeldet = MutableStateFlow(einst.angemeldet)

    /**
     * `WhileSubscribed(5s)`: die Quellen laufen, solange sie beobachtet werden,
     * und enden fünf Sekunden nach dem letzten Beobachter.
     */
    val faelligkeiten = db.faelligkeiten().alleFlow()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val aufgaben = db.aufgaben().alleFlow()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val kontakte = db.kontakte().alleFlow()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    /**
     * Count of queued actions, which is 0 until the database first emits.
     */
    val offeneAktionen = db.aktionen().anzahlFlow()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0)

    val syncLaeuft = MutableStateFlow(false)
    /**
     * One-off text for the UI. It is filled from rejected syncs and from update checks.
     */
    val meldung = MutableStateFlow<String?>(null)

    val syncStand = MutableStateFlow(einst.letzterSync)

    val syncFehler = MutableStateFlow(einst.letzterSyncFehler)

    init {
        // A sync starts on creation only when already logged in. A rejection reason stored earlier
        // is put back into Sync.abgelehnt so that the collector below shows it.
        if (einst.angemeldet) synchronisieren()
        einst.syncAbgelehnt?.let { Sync.abgelehnt.value = it }
        // Abgelehnte Abgleiche als Meldung zeigen und danach zurücksetzen.
        viewModelScope.launch {
            // Clearing both the stored and the shared value after showing means each reason
            // appears once. The null written back is then skipped by the if.
            Sync.abgelehnt.collect { grund ->
                if (grund != null) {
                    meldung.value = grund
                    einst.syncAbgelehnt = null
                    Sync.abgelehnt.value = null
                }
            }
        }
    }

    val sprungAerzte = MutableStateFlow(false)

    fun synchronisieren() {
        // A call while syncLaeuft is true returns at once and is not queued.
        if (syncLaeuft.value) return
        viewModelScope.launch {
            syncLaeuft.value = true
            try {
                Sync.ausfuehren(getApplication())
                syncFehler.value = null
            } catch (e: ApiFehler) {
                syncFehler.value = e.message
                // Only an ApiFehler marked abgemeldet changes the login state. Any other failure
                // just shows its message in syncFehler.
                if (e.abgemeldet) angemeldet.value = false
            } catch (e: Exception) {
                syncFehler.value = e.message
            }
            // Stand nach jedem Versuch melden, erfolgreich oder nicht – sonst
            // bliebe die Ansicht hinter einem stehengebliebenen Wert zurück.
            syncStand.value = einst.letzterSync
            syncLaeuft.value = false
        }
    }

    suspend fun anmelden(email: String, pw: String) {
        // trim drops a trailing space when the model is empty, for example "Maker " becomes
        // "Maker".
        val geraet = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
        api.login(email, pw, geraet, BuildConfig.VERSION_NAME)
        // If login throws, angemeldet stays unchanged and no sync starts.
        angemeldet.value = true
        synchronisieren()
    }

    /** Konto neu anlegen. */
    suspend fun registrieren(email: String, pw: String, name: String) {
        // Sends the device's time zone ID, for example "Europe/Berlin".
        val zeitzone = TimeZone.getDefault().id
        api.registrieren(email, pw, name, zeitzone)
    }

    suspend fun bestaetigungErneut(email: String) {
        api.bestaetigungErneut(email)
    }

    suspend fun passwortVergessen(email: String) {
        api.passwortVergessen(email)
    }

    fun abmelden() {
        viewModelScope.launch {
            api.abmelden()
            einst.abmelden()
            // All four tables are emptied before planen runs, so alarms are planned against an
            // empty database.
            db.aktionen().leeren(); db.faelligkeiten().leeren()
            db.aufgaben().leeren(); db.kontakte().leeren()
            Alarmplaner.planen(getApplication())
            angemeldet.value = false
        }
    }

    // ── Jetzt ────────────────────────────────────────────────────────────

    fun aktion(occId: Long, action: String, payload: JSONObject? = null, wann: Long? = null, danach: (FaelligkeitE?) -> Unit = {}) {
        // Applies the action locally through Aktionen.lokal and hands its result, which may be
        // null, to danach.
        viewModelScope.launch {
            danach(Aktionen.lokal(getApplication(), occId, action, payload, wann))
        }
    }

    // ── Bei mir ──────────────────────────────────────────────────────────

    suspend fun aufgabeSpeichern(id: Long?, json: JSONObject) {
        if (id == null) api.aufgabeAnlegen(json) else api.aufgabeAendern(id, json)
        // The follow-up sync refreshes the aufgaben flow. If that sync throws, the caller gets the
        // exception even though the server change already went through.
        Sync.ausfuehren(getApplication())
    }

    suspend fun aufgabeStatus(id: Long, status: String) {
        // Sends only the status field.
        api.aufgabeAendern(id, JSONObject().put("status", status))
        Sync.ausfuehren(getApplication())
    }

    suspend fun aufgabeLoeschen(id: Long) {
        api.aufgabeLoeschen(id)
        Sync.ausfuehren(getApplication())
    }

    // ── Messen ───────────────────────────────────────────────────────────

    suspend fun messwert(json: JSONObject) {
        api.messwert(json)
    }

    suspend fun messwerte(vonIso: String) = api.messwerte(vonIso)

    suspend fun messwerteHeute() = api.messwerteHeute()

    suspend fun messwertZuruecknehmen(id: Long) {
        api.messwertZuruecknehmen(id)
        // Scheitert der Abgleich mit einem ApiFehler, bleibt der Wert trotzdem zurückgenommen.
        try {
            // Only ApiFehler is swallowed here. Other exceptions from the sync still reach the
            // caller.
            Sync.ausfuehren(getApplication())
        } catch (e: ApiFehler) {
        }
    }

    fun testalarm() = Alarmplaner.testalarm(getApplication())

    /** Schaltet das Erscheinungsbild sofort um und merkt es sich. */
    fun setDunkel(dunkel: Boolean) {
        ThemaModus.dunkel.value = dunkel
        einst.dunkel = dunkel
    }

    /** Sucht nach einer neueren Fassung; ein Angebot erscheint über Aktualisierung.zustand. */
    suspend fun pruefeUpdate(context: Context) {
        val meldung = Aktualisierung.pruefen(context, true)
        // A null result leaves any current message in place.
        if (meldung != null) this.meldung.value = meldung
    }

    // ── Sicheres Heim ────────────────────────────────────────────────────

    suspend fun aerzte() = Freigabe.liste(api.aerzte())

    /** Lädt eine Ärztin oder einen Arzt ein; die Einwilligung ist im Formular schon geprüft. */
    suspend fun einladen(email: String, name: String, angabe: String, messwerte: Boolean, drittland: Boolean): JSONObject =
        arztEinladen(
            JSONObject()
                .put("email", email)
                .put("name", name)
                .put("angabe", angabe)
                .put("messwerte", messwerte)
                .put("einwilligung", true)
        )

    /**
     * The server's answer is returned only after the follow-up sync has finished.
     */
    suspend fun arztEinladen(json: JSONObject): JSONObject {
        val antwort = api.arztEinladen(json)
        zaehlerNachziehen()
        return antwort
    }

    suspend fun arztAktion(id: Long, aktion: String): JSONObject {
        val antwort = api.arztAktion(id, aktion)
        zaehlerNachziehen()
        return antwort
    }

    /**
     * Gleicht nach einer Arzt-Aktion ab. Ein ApiFehler dabei kippt das
     * zuvor Getane nicht.
     */
    private suspend fun zaehlerNachziehen() {
        try {
            Sync.ausfuehren(getApplication())
        } catch (e: ApiFehler) {
        }
    }
}
