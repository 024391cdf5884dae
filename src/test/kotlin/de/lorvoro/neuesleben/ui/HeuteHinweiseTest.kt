/*
 * Walks the Heute tab through its hint cards one state at a time. The states are the next-reminder
 * line, missing alarms, zero alarm volume, full-screen reminders not allowed, notifications off,
 * no tasks and waiting doctors. Setup creates one task, a doctor invitation accepted through
 * ServerStandIn and a sync, then clears the planned alarm so the first card appears. Each step
 * then fixes its state and waits for the card to go. The default time zone and
 * VollbildSchatten.erlaubt are global, so both are reset after the test.
 */
package de.lorvoro.neuesleben.ui

import android.Manifest
import android.app.NotificationManager
import android.provider.Settings
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import de.lorvoro.neuesleben.ServerRegel
import de.lorvoro.neuesleben.daten.Container
import de.lorvoro.neuesleben.netz.Sync
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.ServerStandIn

/** The Heute tab's hint cards, each shown only in its state. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [VollbildSchatten::class])
class HeuteHinweiseTest {
    private val zoneVorher = TimeZone.getDefault()
    private val spaeter = uhr(180)
    private var aufgabeId = 0L

    /**
     * Server and device both use MITTAG, so the times computed here match the times the app shows.
     */
    @get:Rule(order = 0)
    val server = ServerRegel(angemeldet = true, zeitzone = MITTAG, vorher = { ctx ->
        TimeZone.setDefault(TimeZone.getTimeZone(MITTAG))
        VollbildSchatten.erlaubt = false
        aufgabeId = aufgabe("medication", "Vitamin D", spaeter).getLong("id")
        Container.api.arztEinladen(JSONObject().put("email", "praxis@example.org").put("name", "Praxis Weber")
            .put("einwilligung", true))
        ServerStandIn.einladungAnnehmen("praxis@example.org")
        Sync.ausfuehren(ctx)
        // The phone lost its alarms (e.g. the app was force-stopped).
        Container.einst.naechsterAlarm = 0
    })

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<HauptActivity>()

    /**
     * Both values are process-wide, so leaving them set would carry over into other tests.
     */
    @After
    fun zuruecksetzen() {
        TimeZone.setDefault(zoneVorher)
        VollbildSchatten.erlaubt = false
    }

    private fun weg(text: String) =
        compose.warteBis { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    @Test
    fun hinweiseJeNachZustand() {
        // Today's date in MITTAG, in the dd.MM.yyyy form the hint uses.
        val datum = LocalDate.now(ZoneId.of(MITTAG)).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
        compose.warte("Im Moment ist nichts fällig.")
        compose.warte("Nächste Erinnerung: Vitamin D am $datum um $spaeter Uhr.")
        // Notifications are still allowed at this point, so that card must be absent.
        assertTrue(compose.onAllNodesWithText("Benachrichtigungen erlauben").fetchSemanticsNodes().isEmpty())
        // No alarm planned: planning it again.
        compose.warte("Die nächste Einnahme ist Vitamin D um $spaeter Uhr", teil = true)
        compose.warte("Jetzt einplanen").performClick()
        compose.warte("Erinnerungen wurden neu eingeplant.")
        weg("Jetzt einplanen")
        compose.meldungAbwarten()
        // Alarm volume at zero.
        compose.warte("Lautstärke erhöhen").performClick()
        weg("Lautstärke erhöhen")
        // Full-screen reminders not allowed: the button opens the system page; once allowed, the card goes.
        compose.warte("Jetzt erlauben").performClick()
        // The button only opens the system page; the card stays until the shadow reports the
        // permission as granted.
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, shadowOf(compose.activity).nextStartedActivity.action)
        VollbildSchatten.erlaubt = true
        weg("Jetzt erlauben")
        // Notifications off.
        shadowOf(compose.activity.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        compose.warte("Benachrichtigungen erlauben").performClick()
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
            shadowOf(compose.activity).lastRequestedPermission.requestedPermissions.single())
        // No tasks yet.
        runBlocking { Container.api.aufgabeLoeschen(aufgabeId) }
        // Refresh fetches the task list again, so the deletion on the server shows on screen.
        compose.finde(hasContentDescription("Aktualisieren")).performClick()
        compose.warte("Noch keine Aufgaben")
        weg("Im Moment ist nichts fällig.")
        // Doctors waiting: the button leads to Mehr, where the practice shows.
        compose.warte("Jetzt prüfen").performClick()
        compose.warte("Praxis Weber")
    }
}
