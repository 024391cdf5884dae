/*
 * Tests Sync.ausfuehren, the WorkManager jobs that run it, and Aktionen.lokal, which changes an
 * occurrence locally and queues the action for the next sync. Before each test the rule logs in,
 * creates a medication task and a general task on the server, and syncs once, so every test starts
 * with scheduled occurrences of both in Room. Two tests point the app at a local HttpServer that
 * returns a fixed body, to check what incomplete replies do to the queue and the rows.
 * Sync.abgelehnt holds a static value and is reset after each test.
 */
package de.lorvoro.neuesleben.netz

import android.app.NotificationManager
import androidx.core.app.NotificationCompat
import androidx.work.Data
import androidx.work.ListenableWorker.Result
import androidx.work.NetworkType
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.WorkForegroundUpdater
import androidx.work.impl.utils.WorkProgressUpdater
import com.sun.net.httpserver.HttpServer
import de.lorvoro.neuesleben.ServerRegel
import de.lorvoro.neuesleben.daten.Aktionen
import de.lorvoro.neuesleben.daten.Container
import de.lorvoro.neuesleben.daten.FaelligkeitE
import de.lorvoro.neuesleben.erinnerung.Benachrichtigungen
import java.net.InetSocketAddress
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ServerStandIn

/** Sync.ausfuehren, SyncArbeit in WorkManager and the local action queue, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class SyncTest {
    @get:Rule
    val server = ServerRegel(angemeldet = true, vorher = { ctx ->
        Container.api.aufgabeAnlegen(aufgabe("Ramipril"))
        Container.api.aufgabeAnlegen(aufgabe("Spaziergang", "general"))
        Sync.ausfuehren(ctx)
    })

    private val ctx get() = server.context
    private val db get() = Container.db
    private val einst get() = Container.einst

    @After
    fun aufraeumen() {
        Sync.abgelehnt.value = null
    }

    /** The coming occurrences of a task, earliest first. */
    private suspend fun geplant(name: String) =
        db.faelligkeiten().offene().filter { it.taskName == name && it.status == "SCHEDULED" }

    /**
     * Nullable, so tests can assert that a row has been removed.
     */
    private suspend fun zeile(id: Long) = db.faelligkeiten().byId(id)

    @Test
    fun abgleichSendetDieWarteschlangeUndUebernimmtDieAntwort(): Unit = runBlocking {
        // Destructuring takes the two earliest scheduled occurrences, so every task needs at least
        // two.
        val (r1, r2) = geplant("Ramipril")
        val (s1, s2) = geplant("Spaziergang")
        val spaziergang = s1.taskId
        // Pausing the task on the server before the sync means the reply refuses the skip for s1
        // and also drops s2 along with its alarm.
        Container.api.aufgabeAendern(spaziergang, JSONObject().put("status", "paused"))
        ServerStandIn.kontaktHinzufuegen(server.email, "Bernd")
        Container.api.arztEinladen(JSONObject().put("email", "dr.berg@example.org").put("name", "Dr. Berg")
            .put("einwilligung", true))
        ServerStandIn.einladungAnnehmen("dr.berg@example.org")
        // The taken action is accepted and leaves the queue.
        Aktionen.lokal(ctx, r1.id, "taken")
        Aktionen.lokal(ctx, r2.id, "undo")        // nothing to undo on the server: final rejection
        Aktionen.lokal(ctx, s1.id, "skipped")     // paused task: not final, waits
        assertTrue(s2.id.toString() in einst.geplanteAlarme)

        assertTrue(Sync.ausfuehren(ctx))
        // Only the skip on the paused task remains, with its error text and one attempt counted.
        // single fails if the accepted action or the finally rejected one is still queued.
        val rest = db.aktionen().alle().single()
        assertEquals(s1.id, rest.occurrenceId)
        assertEquals("Die Aufgabe ist pausiert.", rest.letzterFehler)
        assertEquals(1, rest.versuche)
        // A final rejection is reported through Sync.abgelehnt as the task name, a colon, then the
        // server's message.
        assertEquals("Ramipril: Hier ist nichts zurückzunehmen.", Sync.abgelehnt.value)
        zeile(r1.id)!!.let { assertEquals("TAKEN_SELF", it.status); assertFalse(it.lokalGeaendert) }
        // The rejected undo leaves r2 as the server has it: SCHEDULED and still at version 1.
        zeile(r2.id)!!.let { assertEquals("SCHEDULED", it.status); assertEquals(1, it.version) }
        // tasks and contacts replaced; the paused task's occurrences and their alarms are gone
        assertEquals("paused", db.aufgaben().byId(spaziergang)!!.status)
        assertNull(zeile(s2.id))
        assertFalse(s2.id.toString() in einst.geplanteAlarme)
        assertEquals(listOf("Bernd"), db.kontakte().alleFlow().first().map { it.name })
        // One accepted invitation counts as one doctor waiting in aerzteWarten.
        assertEquals(1, einst.aerzteWarten)
        assertEquals("Anna Beispiel", einst.profilName)
        assertTrue(einst.deviceId > 0 && einst.letzterSync > 0)
        assertNull(einst.letzterSyncFehler)
    }

    @Test
    fun unvollstaendigeAntwortBehaeltDieWarteschlangeOffeneAktionBehaeltIhrenStand(): Unit = runBlocking {
        val (r1, r2) = geplant("Ramipril")
        Aktionen.lokal(ctx, r1.id, "taken")
        val stand = einst.letzterSync
        // A reply whose data holds only an empty results list makes ausfuehren throw ApiFehler
        // with fehlercode antwort. runCatching keeps the error for the checks, and neither
        // letzterSync nor the queue may change.
        val fehler = antwort(JSONObject().put("results", JSONArray())) { runCatching { Sync.ausfuehren(ctx) } }
        assertEquals("antwort", (fehler.exceptionOrNull() as ApiFehler).fehlercode)
        assertEquals(ANTWORT_UNKLAR, einst.letzterSyncFehler)
        assertEquals(stand, einst.letzterSync)
        assertEquals(1, db.aktionen().alle().size)

        // no result for the queued action: its occurrence keeps the local state, takes the server's
        // version; an occurrence the reply does not name is removed
        val occ = JSONObject().put("id", r1.id).put("task_id", r1.taskId).put("status", "SCHEDULED").put("version", 7)
        // This reply carries tasks and occurrences but no result for the queued taken action, so
        // the action stays queued.
        antwort(JSONObject().put("tasks", JSONArray()).put("occurrences", JSONArray().put(occ))) {
            assertTrue(Sync.ausfuehren(ctx))
        }
        // The local TAKEN_SELF stays because the action is still pending, while the server's
        // version 7 is taken over.
        zeile(r1.id)!!.let { assertEquals("TAKEN_SELF", it.status); assertEquals(7, it.version) }
        assertNull(zeile(r2.id))
        assertEquals(1, db.aktionen().alle().size)
    }

    /** Points the app for [block] at a server that answers every call with [daten]. */
    private inline fun <T> antwort(daten: JSONObject, block: () -> T): T {
        // Port 0 lets the system choose a free port, which is read back from s.address.
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Every path and method gets the same 200 reply, with ok and daten wrapped as data, so
        // every call made during block sees daten.
        s.createContext("/") { x ->
            val b = JSONObject().put("ok", true).put("data", daten).toString().toByteArray()
            x.sendResponseHeaders(200, b.size.toLong())
            x.responseBody.use { it.write(b) }
        }
        s.start()
        // Switches the neuesleben.server property to the local server for block. The finally block
        // stops the server and restores the rule's address even if block throws.
        System.setProperty("neuesleben.server", "http://127.0.0.1:${s.address.port}")
        try {
            return block()
        } finally {
            s.stop(0)
            System.setProperty("neuesleben.server", server.adresse)
        }
    }

    @Test
    fun hintergrundAbgleichUeberWorkManager(): Unit = runBlocking {
        val wm = WorkManager.getInstance(ctx)
        // anstossen must enqueue the unique work nl-sync-jetzt, and periodischPlanen the unique
        // work nl-sync. Each must exist exactly once, be tagged with the worker's class name and
        // need a connected network.
        Sync.anstossen(ctx)
        Sync.periodischPlanen(ctx)
        val jetzt = wm.getWorkInfosForUniqueWork("nl-sync-jetzt").get().single()
        val periodisch = wm.getWorkInfosForUniqueWork("nl-sync").get().single()
        for (info in listOf(jetzt, periodisch)) {
            assertTrue(SyncArbeit::class.java.name in info.tags)
            assertEquals(NetworkType.CONNECTED, info.constraints.requiredNetworkType)
        }
        assertNotNull(periodisch.periodicityInfo)

        // WorkManager does not run work here (work-testing is not available): the worker is built as
        // WorkManager builds it, through its WorkerFactory, for the enqueued request in a given attempt
        val impl = WorkManagerImpl.getInstance(ctx)
        val cfg = impl.configuration
        // Builds WorkerParameters with the one-off request's id and tags and the attempt number
        // versuch. It then creates SyncArbeit through the configured worker factory and calls
        // doWork directly in the test's coroutine.
        suspend fun lauf(versuch: Int): Result {
            val p = WorkerParameters(jetzt.id, Data.EMPTY, jetzt.tags, WorkerParameters.RuntimeExtras(), versuch, 0,
                cfg.executor, cfg.workerCoroutineContext, impl.workTaskExecutor, cfg.workerFactory,
                WorkProgressUpdater(impl.workDatabase, impl.workTaskExecutor),
                WorkForegroundUpdater(impl.workDatabase, impl.processor, impl.workTaskExecutor))
            return (cfg.workerFactory.createWorkerWithDefaultFallback(ctx, SyncArbeit::class.java.name, p) as SyncArbeit).doWork()
        }
        val stand = einst.letzterSync
        // A reachable server gives success and moves letzterSync forward.
        assertEquals(Result.success(), lauf(0))
        assertTrue(einst.letzterSync > stand)
        ServerStandIn.stop()
        // Without a server, attempts 0 and 4 ask for a retry and attempt 5 gives up with failure.
        assertEquals(Result.retry(), lauf(0))
        assertEquals(Result.retry(), lauf(4))
        assertEquals(Result.failure(), lauf(5))
        // a refusal that is no network error fails at once
        server.adresse = ServerStandIn.start()
        System.setProperty("neuesleben.server", server.adresse)
        assertEquals(Result.failure(), lauf(0))
    }

    @Test
    fun lokaleAktionGiltSofortUndGehtInDieWarteschlange(): Unit = runBlocking {
        val r = geplant("Ramipril")
        val nm = ctx.getSystemService(NotificationManager::class.java)!!
        // A notification posted under the id that Benachrichtigungen gives this occurrence, so the
        // test can check that taking the occurrence clears it.
        val meldung = Benachrichtigungen.neueMeldungsId(ctx, r[0].id)
        nm.notify(meldung, NotificationCompat.Builder(ctx, Benachrichtigungen.KANAL_HINWEISE)
            .setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle("Ramipril").build())
        assertTrue(r[0].id.toString() in einst.geplanteAlarme)
        val vorher = System.currentTimeMillis()

        // Aktionen.lokal returns the updated row, which must equal the one Room now holds.
        val neu = Aktionen.lokal(ctx, r[0].id, "taken")
        assertEquals(neu, zeile(r[0].id))
        assertEquals("TAKEN_SELF", neu!!.status)
        assertTrue(neu.confirmedAt!! in vorher..System.currentTimeMillis())
        // Each local action raises the version by one: taken gives version + 1, and the undo below
        // gives version + 2.
        assertEquals(r[0].version + 1, neu.version)
        assertTrue(neu.lokalGeaendert)
        db.aktionen().alle().single().let { assertEquals(r[0].id, it.occurrenceId); assertEquals("taken", it.action) }
        assertTrue(nm.activeNotifications.isEmpty())
        assertFalse(r[0].id.toString() in einst.geplanteAlarme)
        // Queuing the action also enqueues exactly one run of nl-sync-jetzt.
        assertEquals(1, WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("nl-sync-jetzt").get().size)

        fun pruefe(f: FaelligkeitE?, status: String) { assertEquals(status, f!!.status); assertTrue(f.lokalGeaendert) }
        pruefe(Aktionen.lokal(ctx, r[1].id, "completed"), "COMPLETED")
        // A measurement completes its occurrence too, and its payload is stored as JSON text on
        // the queued action.
        pruefe(Aktionen.lokal(ctx, r[2].id, "measurement", JSONObject().put("value", 5)), "COMPLETED")
        pruefe(Aktionen.lokal(ctx, r[3].id, "skipped"), "SKIPPED")
        Aktionen.lokal(ctx, r[0].id, "undo")!!.let {
            pruefe(it, "SCHEDULED"); assertNull(it.confirmedAt); assertEquals(r[0].version + 2, it.version)
        }
        Aktionen.lokal(ctx, r[4].id, "snooze")!!.let {
            pruefe(it, "SNOOZED_ONCE"); assertEquals(1, it.snoozeCount); assertNotNull(it.snoozedAm)
        }
        // Six queued actions: taken, completed, measurement, skipped, undo and snooze. The undo is
        // kept as an entry of its own rather than cancelling the taken.
        assertEquals(6, db.aktionen().alle().size)
        assertEquals("{\"value\":5}", db.aktionen().alle().first { it.occurrenceId == r[2].id }.payloadJson)

        // once snoozed on the server, the occurrence cannot be snoozed again
        Sync.ausfuehren(ctx)
        assertFalse(zeile(r[4].id)!!.canSnooze)
        // A second snooze then returns the row unchanged, and after the sync the queue stays
        // empty.
        assertEquals(zeile(r[4].id), Aktionen.lokal(ctx, r[4].id, "snooze"))
        assertTrue(db.aktionen().alle().isEmpty())
    }
}
