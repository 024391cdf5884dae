/*
 * Drives the Heute tab through Robolectric against ServerStandIn to check measurement entry:
 * completing a measurement task, saving one's own values of each kind, and taking today's values
 * back. The server rule runs first with the app signed in, sets the default zone to MITTAG, and
 * seeds one blood-pressure task due now and one weight reading, whose time it keeps in gemessen.
 * Only then does the compose rule start HauptActivity, so its first sync already sees this data.
 * The package helpers warte, finde, abgleichen and serverStatus do the waiting and the server
 * checks, and each test restores the previous default zone afterwards.
 */
package de.lorvoro.neuesleben.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import de.lorvoro.neuesleben.ServerRegel
import de.lorvoro.neuesleben.daten.Container
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ServerStandIn

/** The Heute tab: a measurement task, one's own measurements, today's values. */
@RunWith(RobolectricTestRunner::class)
class HeuteMessungTest {
    /**
     * Read when the test instance is built, before the rule's vorher block changes the zone, so
     * zoneZurueck can put it back; the default zone is process-wide and would otherwise stay
     * MITTAG for later tests.
     */
    private val zoneVorher = TimeZone.getDefault()
    /**
     * Set in the rule's vorher block to the clock time (HH:mm in MITTAG) of the seeded weight
     * reading, which the third test matches on the list row.
     */
    private var gemessen = ""

    /**
     * Order 0 makes this rule wrap the compose rule, so the task and the weight exist on the
     * server before the activity starts and syncs.
     */
    @get:Rule(order = 0)
    val server = ServerRegel(angemeldet = true, zeitzone = MITTAG, vorher = {
        TimeZone.setDefault(TimeZone.getTimeZone(MITTAG))
        aufgabe("blood_pressure", "Blutdruck messen", uhr(0))
        Container.api.messwert(JSONObject().put("type", "weight").put("value", 72.5).put("note", "morgens"))
        gemessen = uhr(0)
    })

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<HauptActivity>()

    /**
     * Resets the default zone that the rule's vorher block set.
     */
    @After
    fun zoneZurueck() = TimeZone.setDefault(zoneVorher)

    /**
     * Targets the editable field whose text matches the label feld, so each dialog field is
     * addressed by its label.
     */
    private fun eingeben(feld: String, wert: String) =
        compose.onNode(hasSetTextAction() and hasText(feld)).performTextInput(wert)

    @Test
    fun messaufgabeSendetDenWertMitMeasurement() {
        // Waits for the seeded task's card before acting on it.
        compose.warte("Blutdruck messen")
        compose.warte("Messwert").performClick()
        compose.warte("Blutdruck eintragen")
        eingeben("Oberer Wert", "130")
        eingeben("Unterer Wert", "85")
        compose.onNodeWithText("Speichern").performClick()
        compose.warte("Erledigt.")
        // Pushes the queued completion to ServerStandIn and asserts the app's action queue is
        // empty, so the status read below sees it.
        compose.abgleichen()
        // The stand-in built this value from the measurement action's payload.
        compose.warte("130/85 mmHg")
        // serverStatus reads occurrence statuses back through a sync call, keyed by task name.
        assertEquals("COMPLETED", serverStatus()["Blutdruck messen"])
    }

    @Test
    fun eigeneMesswerteEintragen() {
        compose.warte("Blutdruck").performClick()
        eingeben("Oberer Wert", "120")
        eingeben("Unterer Wert", "80")
        eingeben("Puls (optional)", "70")
        eingeben("Notiz (optional)", "nach dem Essen")
        compose.onNodeWithText("Speichern").performClick()
        compose.warte("Blutdruck eingetragen.")
        // The row joins upper and lower value with the optional pulse; the note shows on the label
        // row below.
        compose.warte("120/80 mmHg · Puls 70")
        compose.warte("Blutdruck · nach dem Essen")
        // An empty or unreadable value is refused in the dialog.
        compose.warte("Gewicht").performClick()
        compose.onNodeWithText("Speichern").performClick()
        compose.warte("Bitte einen gültigen Wert eintragen.")
        // A value that is not a number gets the same hint as an empty one.
        eingeben("Gewicht (kg)", "7x")
        compose.onNodeWithText("Speichern").performClick()
        compose.warte("Bitte einen gültigen Wert eintragen.")
        // Abbrechen closes the weight dialog without saving, so the final count stays at five.
        compose.onNodeWithText("Abbrechen").performClick()
        compose.warte("Blutzucker").performClick()
        // Comma decimal input; the mmol/L unit is picked before saving, and the row shows the
        // value with that unit.
        eingeben("Blutzucker", "5,6")
        compose.onNodeWithText("mmol/L").performClick()
        compose.onNodeWithText("Speichern").performClick()
        compose.warte("5,6 mmol/L")
        compose.warte("Ausscheidung").performClick()
        eingeben("Menge (ml)", "300")
        compose.onNodeWithText("Speichern").performClick()
        // For output the row shows the day's total so far; with a single entry that is 300 ml.
        compose.warte("Ausscheidung · bisher 300 ml")
        compose.warte("Temperatur").performClick()
        eingeben("Temperatur (°C)", "37,2")
        compose.onNodeWithText("Speichern").performClick()
        compose.warte("37,2 °C")
        // The four saved here and the weight from before.
        assertEquals(5, runBlocking { Container.api.messwerteHeute() }.length())
    }

    @Test
    fun heutigeWerteZuruecknehmenUndLadefehler() {
        // Only the list row of the seeded weight carries its time, value, label with note and the
        // undo text together; tapping it asks to take the value back.
        compose.finde(hasText(gemessen) and hasText("72,5 kg") and hasText("Gewicht · morgens") and hasText("rückgängig"))
            .performClick()
        compose.warte("Messwert zurücknehmen?")
        compose.onNodeWithText("Zurücknehmen").performClick()
        compose.warte("Zurückgenommen.")
        // Polls with the test clock advancing until no node shows the weight any more.
        compose.warteBis { compose.onAllNodesWithText("72,5 kg").fetchSemanticsNodes().isEmpty() }
        // After the take-back the server holds no values for today.
        assertEquals(0, runBlocking { Container.api.messwerteHeute() }.length())
        // Without the server the values cannot be loaded.
        ServerStandIn.stop()
        // Refresh reloads the values; with the server stopped this ends in the loading error.
        compose.finde(hasContentDescription("Aktualisieren")).performClick()
        compose.warte("Die heutigen Messwerte konnten nicht geladen werden.")
    }
}
