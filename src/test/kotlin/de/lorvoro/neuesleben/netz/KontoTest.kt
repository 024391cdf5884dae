/*
 * Exercises the account flows through HauptModell and Container.api against ServerStandIn:
 * registration, confirmation, login with the sync that follows it, login errors, resending the
 * confirmation, password reset, token renewal and logout. Results are checked on the model's state
 * flows and in Container.einst; for logout they are also checked in the Room tables and in the
 * AlarmManager shadow. Network work finishes on other threads and reports back on the main looper,
 * so the tests poll state with warteBis instead of reading it right after a call.
 */
package de.lorvoro.neuesleben.netz

import android.app.AlarmManager
import android.app.Application
import de.lorvoro.neuesleben.ServerRegel
import de.lorvoro.neuesleben.daten.AktionE
import de.lorvoro.neuesleben.daten.Container
import de.lorvoro.neuesleben.ui.HauptModell
import java.util.TimeZone
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.ServerStandIn

/** The account through HauptModell, Api and Einstellungen against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class KontoTest {
    @get:Rule
    val server = ServerRegel()

    /**
     * A getter, so it always reads the Container.einst that is current.
     */
    private val einst get() = Container.einst
    /**
     * Each call builds a new HauptModell, and a new model starts with a sync.
     */
    private fun modell() = HauptModell(server.context as Application)
    /**
     * Returns the ApiFehler thrown by a login with password pw. The test fails if the login
     * succeeds or throws something else.
     */
    private fun anmeldeFehler(m: HauptModell, pw: String) =
        assertThrows(ApiFehler::class.java) { runBlocking { m.anmelden(server.email, pw) } }

    @Test
    fun registrierenUndNachDerBestaetigungAnmelden() {
        val zone = TimeZone.getDefault()
        // The default zone is swapped so the test can check that the zone stored at login comes
        // from the device. The finally block puts the previous zone back for later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"))
        try {
            val m = modell()
            runBlocking { m.registrieren(server.email, server.passwort, "Anna Beispiel") }
            ServerStandIn.kontoBestaetigen(server.email)
            runBlocking { m.anmelden(server.email, server.passwort) }
            assertTrue(m.angemeldet.value && einst.angemeldet)
            // A login must leave a non-empty refresh token and a positive device id in the
            // settings.
            assertTrue(einst.refreshToken!!.isNotEmpty() && einst.deviceId > 0)
            assertEquals("Anna Beispiel", einst.profilName)
            assertEquals("America/Chicago", einst.zeitzone)
            // the sync that follows the login
            warteBis { einst.letzterSync > 0 && !m.syncLaeuft.value }
            assertNull(m.syncFehler.value)
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun anmeldenUnbestaetigtMitFalschemPasswortUndOhneServer() {
        val m = modell()
        runBlocking { m.registrieren(server.email, server.passwort, "Anna Beispiel") }
        // Before the confirmation, the right password is refused with fehlercode
        // email_not_verified.
        assertEquals("email_not_verified", anmeldeFehler(m, server.passwort).fehlercode)
        ServerStandIn.kontoBestaetigen(server.email)
        // Once the account is confirmed, a wrong password gives the readable message instead.
        assertEquals("E-Mail-Adresse oder Passwort ist falsch.", anmeldeFehler(m, "falsch123").message)
        // With ServerStandIn stopped, the same login fails as a connection error with fehlercode
        // netz. No login state may remain on the model or in the settings.
        ServerStandIn.stop()
        val netz = anmeldeFehler(m, server.passwort)
        assertEquals("netz", netz.fehlercode)
        assertEquals("Keine Verbindung zum Server. Bitte Internet prüfen.", netz.message)
        assertFalse(m.angemeldet.value || einst.angemeldet)
    }

    @Test
    fun bestaetigungErneutSendenUndPasswortZuruecksetzen() {
        val m = modell()
        runBlocking {
            m.registrieren(server.email, server.passwort, "Anna Beispiel")
            m.bestaetigungErneut(server.email)
            m.passwortVergessen(server.email)
        }
        // the address reaches the server: an unusable one comes back as its validation error
        val f = assertThrows(ApiFehler::class.java) { runBlocking { m.passwortVergessen("anna") } }
        assertEquals("validation", f.fehlercode)
    }

    @Test
    fun abgelaufenerTokenWirdErneuertAbgelehnteErneuerungMeldetAb() {
        runBlocking { server.anmelden() }
        val access = einst.accessToken
        val refresh = einst.refreshToken
        // Once the access token has expired, Sync.ausfuehren must still succeed by renewing it,
        // and both stored tokens change.
        ServerStandIn.tokensAblaufen()
        assertTrue(runBlocking { Sync.ausfuehren(server.context) })
        assertNotEquals(access, einst.accessToken)
        assertNotEquals(refresh, einst.refreshToken)

        // With the refresh token expired as well, the renewal itself is refused. That refusal logs
        // the user out and clears the refresh token.
        ServerStandIn.tokensAblaufen(auchRefresh = true)
        val m = modell()   // starts with a sync, which the server refuses
        warteBis { !m.angemeldet.value }
        assertFalse(einst.angemeldet)
        assertNull(einst.refreshToken)
    }

    @Test
    fun abmeldenSagtEsDemServerUndLeertTokensTabellenUndAlarme() {
        val db = Container.db
        runBlocking {
            server.anmelden()
            // A task and a contact on the server give the logout something to clear after the
            // model's sync: occurrences, planned alarms, tasks and contacts.
            Container.api.aufgabeAnlegen(aufgabe("Ramipril"))
            ServerStandIn.kontaktHinzufuegen(server.email, "Bernd")
        }
        val m = modell()
        warteBis { !m.syncLaeuft.value }
        val occ = runBlocking { db.faelligkeiten().offene() }.first()
        // A queued action as well, so the check below also covers the action table.
        runBlocking { db.aktionen().insert(AktionE("k1", occ.id, "taken", null, System.currentTimeMillis())) }
        assertTrue(einst.geplanteAlarme.isNotEmpty())
        // The access token is kept so it can be tried again after the session has ended.
        val access = einst.accessToken

        m.abmelden()
        warteBis { !m.angemeldet.value }
        assertFalse(einst.angemeldet)
        assertNull(einst.refreshToken)
        assertEquals(0L, einst.letzterSync)
        runBlocking {
            assertTrue(db.aktionen().alle().isEmpty() && db.faelligkeiten().offene().isEmpty())
            assertTrue(db.aufgaben().alle().isEmpty() && db.kontakte().alleFlow().first().isEmpty())
        }
        assertTrue(einst.geplanteAlarme.isEmpty())
        // Both the stored list of planned alarms and the alarms that AlarmManager holds must be
        // empty.
        assertTrue(shadowOf(server.context.getSystemService(AlarmManager::class.java)).scheduledAlarms.isEmpty())
        // the server ended the session: the old token is refused
        einst.accessToken = access
        val f = assertThrows(ApiFehler::class.java) { runBlocking { Sync.ausfuehren(server.context) } }
        // The refusal arrives as HTTP 401.
        assertEquals(401, f.httpCode)
    }
}

/** A daily task at 08:00, as the plan screen creates it. */
internal fun aufgabe(name: String, typ: String = "medication") = JSONObject()
    .put("type", typ).put("name", name).put("instruction", "").put("privacy_level", "private")
    .put("schedules", JSONArray().put(JSONObject().put("time", "08:00").put("recurrence_type", "daily")
        .put("weekdays", JSONArray()).put("grace_period_minutes", 30).put("allow_single_snooze", true)))

/** Network calls run on real threads and come back on the main looper: run it until [bedingung] holds. */
internal fun warteBis(bedingung: () -> Boolean) {
    // Ten seconds of wall time. If the condition still fails after that, check throws Zeit
    // abgelaufen.
    val bis = System.currentTimeMillis() + 10_000
    while (!bedingung()) {
        check(System.currentTimeMillis() < bis) { "Zeit abgelaufen" }
        ShadowLooper.idleMainLooper()
        Thread.sleep(20)
    }
}
