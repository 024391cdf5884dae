package de.lorvoro.neuesleben

import android.content.Context
import androidx.work.impl.WorkManagerImpl
import de.lorvoro.neuesleben.daten.Container
import de.lorvoro.neuesleben.netz.Sync
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import stubs.ServerStandIn

/**
 * Starts the server stand-in for one test and points the app at it (neuesleben.server). With
 * [angemeldet], an account is registered, confirmed and logged in through the app's own Api before
 * the test (and its activity) starts. Afterwards the app's singletons are reset so that the next
 * test's App.onCreate starts from scratch.
 */
class ServerRegel(
    private val angemeldet: Boolean = false,
    private val vorher: suspend (Context) -> Unit = {},
    /** The account's time zone at registration (its tasks and occurrences follow it). */
    private val zeitzone: String = "Europe/Berlin",
) : ExternalResource() {
    lateinit var adresse: String
    val email = "anna@example.org"
    val passwort = "geheim123"
    val context: Context get() = RuntimeEnvironment.getApplication()

    override fun before() {
        adresse = ServerStandIn.start()
        System.setProperty("neuesleben.server", adresse)
        runBlocking {
            Container.init(context)
            if (angemeldet) anmelden()
            vorher(context)
        }
    }

    /** Registers, confirms and logs in the account, then syncs once. */
    suspend fun anmelden() {
        Container.api.registrieren(email, passwort, "Anna Beispiel", zeitzone)
        ServerStandIn.kontoBestaetigen(email)
        Container.api.login(email, passwort, "Robolectric", "0.36")
        Sync.ausfuehren(context)
    }

    override fun after() {
        ServerStandIn.stop()
        System.clearProperty("neuesleben.server")
        Container::class.java.getDeclaredField("bereit").apply { isAccessible = true }.setBoolean(null, false)
        // WorkManager keeps its instance in static fields: the next App starts its own.
        for (feld in listOf("sDelegatedInstance", "sDefaultInstance"))
            WorkManagerImpl::class.java.getDeclaredField(feld).apply { isAccessible = true }.set(null, null)
    }
}
