/*
 * Checks under Robolectric that starting the App leaves everything ready. The DAOs answer on empty
 * tables, no account is logged in, and all three notification channels exist. Exactly one unique
 * work named nl-sync is enqueued. Robolectric runs App.onCreate before the test body, so the test
 * needs no setup of its own.
 */
package de.lorvoro.neuesleben

import android.app.NotificationManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import de.lorvoro.neuesleben.daten.Container
import de.lorvoro.neuesleben.erinnerung.Benachrichtigungen
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The application starts as Android starts it: App.onCreate with the database, channels and sync. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun appStartOeffnetDatenbankKanaeleUndSync() {
        // The cast only succeeds when the manifest's application class is App.
        val app = RuntimeEnvironment.getApplication() as App
        // The database opens through Datenbank_Impl with its four tables.
        runBlocking {
            assertEquals(0, Container.db.aktionen().alle().size)
            assertEquals(null, Container.db.faelligkeiten().byId(1))
            assertTrue(Container.db.aufgaben().alle().isEmpty())
        }
        assertTrue(!Container.einst.angemeldet)
        val nm = app.getSystemService(NotificationManager::class.java)!!
        for (k in listOf(Benachrichtigungen.KANAL_ERINNERUNG, Benachrichtigungen.KANAL_STILL, Benachrichtigungen.KANAL_HINWEISE))
            assertNotNull(k, nm.getNotificationChannel(k))
        // get() blocks on the future, and the unique name must match the one used when the sync is
        // enqueued.
        val arbeit = WorkManager.getInstance(app).getWorkInfosForUniqueWork("nl-sync").get()
        assertEquals(1, arbeit.size)
        assertEquals(WorkInfo.State.ENQUEUED, arbeit[0].state)
    }
}
