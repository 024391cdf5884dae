/*
 * Drives the Plan tab with Compose UI tests under Robolectric. A server rule signs in and seeds
 * three tasks before the activity starts: Ramipril daily at 08:00 and 19:00, ending in ten days;
 * blood pressure at 15:00 on weekdays; and Vitamin D weekly on Sundays, paused right after
 * creation. A sync then brings the tasks into the local store. Each test opens the tab, waits for
 * Ramipril, acts on the list or the task form by visible text, and checks the screen and the
 * record read back from the local database.
 */
package de.lorvoro.neuesleben.ui

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import de.lorvoro.neuesleben.ServerRegel
import de.lorvoro.neuesleben.daten.Container
import de.lorvoro.neuesleben.netz.Sync
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.ServerStandIn
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

/** The Plan tab: the task list by status and time of day, and the task form against the stand-in. */
// A tall screen, so that the whole list is composed at once.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class PlanTest {
    private val berlin = ZoneId.of("Europe/Berlin")
    /**
     * Seed dates and expected dates use the Berlin calendar day, because the device runs in
     * another zone and its own date can differ near midnight.
     */
    private val heute = LocalDate.now(berlin)

    /**
     * Order 0 wraps the compose rule (order 1), so the seeding and the sync finish before
     * HauptActivity launches.
     */
    @get:Rule(order = 0)
    val server = ServerRegel(angemeldet = true, vorher = { ctx ->
        aufgabe("medication", "Ramipril", "1 Tablette", zeit("08:00"), zeit("19:00"))
            .put("end_date", heute.plusDays(10).toString()).let { Container.api.aufgabeAnlegen(it) }
        Container.api.aufgabeAnlegen(aufgabe("blood_pressure", "Blutdruck messen", "", zeit("15:00", "weekdays", 1, 2, 3, 4, 5)))
        val vitamin = Container.api.aufgabeAnlegen(aufgabe("medication", "Vitamin D", "", zeit("12:30", "weekly", 7)))
        Container.api.aufgabeAendern(vitamin.getLong("id"), JSONObject().put("status", "paused"))
        Sync.ausfuehren(ctx)
    })

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<HauptActivity>()

    /**
     * The vararg schedule objects become the task's "schedules" array.
     */
    private fun aufgabe(typ: String, name: String, anweisung: String, vararg zeiten: JSONObject) =
        JSONObject().put("type", typ).put("name", name).put("instruction", anweisung).put("schedules", JSONArray(zeiten.toList()))

    /**
     * Weekday numbers follow ISO, where 1 is Monday and 7 is Sunday, so Vitamin D's 7 later shows
     * as "So". With the default "daily", the weekdays array stays empty.
     */
    private fun zeit(uhr: String, art: String = "daily", vararg tage: Int) =
        JSONObject().put("time", uhr).put("recurrence_type", art).put("weekdays", JSONArray(tage.toList()))

    /** The device's own time beside a Berlin plan time (the device runs in another zone). */
    private fun hier(uhr: String) = "hier " + ZonedDateTime.of(heute, LocalTime.parse(uhr), berlin)
        .withZoneSameInstant(ZoneId.systemDefault()).toLocalTime()

    /**
     * Uses fetchSemanticsNodes rather than an assertion, so a missing text gives false instead of
     * throwing and can serve as a polling condition.
     */
    private fun gibt(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * waitUntil throws once 10 000 ms pass without the text appearing, which fails the test.
     */
    private fun warteAuf(text: String) = compose.waitUntil(10_000) { gibt(text) }
    private fun warteWeg(text: String) = compose.waitUntil(10_000) { !gibt(text) }
    private fun klick(text: String) = compose.onNodeWithText(text).performClick()
    /**
     * Scrolls first, because the form's lower controls can lie outside the visible area even on
     * the tall screen.
     */
    private fun imFormular(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    /**
     * Reads the local database. singleOrNull gives null when no task has the name, which the
     * delete test relies on, and also when several do.
     */
    private fun aufgabeAufServer(name: String) = runBlocking { Container.db.aufgaben().alle() }.singleOrNull { it.name == name }

    private fun planOeffnen() {
        klick("Plan")
        // Ramipril appearing is the sign that the synced list has been composed.
        warteAuf("Ramipril")
    }

    @Test
    fun listeZeigtDenGewaehltenStatusNachTageszeit() {
        planOeffnen()
        // Ramipril's two times fall into two time-of-day groups, Morgens at 08:00 and Abends at
        // 19:00. So its name, its instruction and "täglich" each appear once per row, twice in
        // all.
        compose.onAllNodesWithText("Ramipril").assertCountEquals(2)
        compose.onAllNodesWithText("1 Tablette").assertCountEquals(2)
        compose.onAllNodesWithText("täglich").assertCountEquals(2)
        // "2 Aufgaben" counts tasks, not rows: Ramipril and blood pressure are the only active
        // ones.
        for (text in listOf("2 Aufgaben", "Morgens", "Nachmittags", "Abends", "08:00", hier("08:00"), "19:00",
                "Blutdruck messen", "Blutdruck", "Mo–Fr", "15:00", hier("15:00")))
            compose.onNodeWithText(text).assertExists()
        // Mittags stays hidden because the only 12:30 task, Vitamin D, is paused.
        compose.onNodeWithText("Mittags").assertDoesNotExist()
        compose.onNodeWithText("Vitamin D").assertDoesNotExist()

        klick("Pausiert")
        for (text in listOf("1 Aufgabe", "Mittags", "Vitamin D", "Medikament", "So", "12:30"))
            compose.onNodeWithText(text).assertExists()
        compose.onNodeWithText("Ramipril").assertDoesNotExist()

        // No seeded task has ended, so this filter shows its empty text.
        klick("Beendet")
        compose.onNodeWithText("Keine beendeten Aufgaben.").assertExists()
    }

    @Test
    fun neueAufgabeMitDemFormularAnlegen() {
        planOeffnen()
        compose.onNode(hasContentDescription("Hinzufügen")).performClick()
        compose.onNodeWithText("Neue Aufgabe").assertExists()
        // Submitting the empty form shows the name check first.
        imFormular("Anlegen")
        compose.onNodeWithText("Bitte einen Namen eingeben.").assertExists()

        // Switches the type to a general task. The name field's label then reads "Bezeichnung",
        // and the check at 147 expects type "general".
        klick("Aufgabe")
        compose.onNode(hasSetTextAction() and hasText("Bezeichnung")).performTextInput("Spaziergang")
        compose.onNode(hasSetTextAction() and hasText("Anweisung (optional)")).performTextInput("20 Minuten")
        // Times: up to four, one removed, the second set with the time picker to 21:00.
        repeat(3) { imFormular("+ Weitere Uhrzeit") }
        // Starting from one time, three additions reach four, and the add button then disappears.
        compose.onNodeWithText("+ Weitere Uhrzeit").assertDoesNotExist()
        // There is one ✖ per time row. Removing the fourth and then the third leaves two rows. The
        // check at 150 expects the first to keep 08:00.
        compose.onAllNodesWithText("✖")[3].performClick()
        compose.onAllNodesWithText("✖")[2].performClick()
        compose.onNodeWithText("Uhrzeit 3").assertDoesNotExist()
        imFormular("Uhrzeit 2")
        // Picks the node described as "21 hours" in the time picker. Confirming it sets the second
        // time to 21:00.
        compose.onNode(hasContentDescription("21 hours")).performClick()
        klick("Übernehmen")
        compose.onNodeWithText("21:00").assertExists()

        imFormular("Bestimmte Tage")
        imFormular("Anlegen")
        // Choosing specific days with none selected is rejected on submit.
        compose.onNodeWithText("Bitte Wochentage wählen.").assertExists()
        // Today and tomorrow as ISO numbers. The %7 wraps Sunday to Monday, and sorting keeps the
        // display order: on a Sunday, [7, 1] becomes [1, 7], shown as "Mo, So".
        val tage = listOf(heute.dayOfWeek.value, heute.dayOfWeek.value % 7 + 1).sorted()
        val kurz = listOf("Mo", "Di", "Mi", "Do", "Fr", "Sa", "So")
        tage.forEach { imFormular(kurz[it - 1]) }

        // Start stays today; the end date is typed in the date picker's input mode.
        imFormular("Beginn")
        // Opening the start picker and confirming unchanged keeps today as the start date.
        klick("Wählen")
        val ende = heute.plusDays(30)
        imFormular("Ende (optional)")
        compose.onNode(hasContentDescription("Switch to text input mode")).performClick()
        // The picker's text field takes the date as month, day and year digits.
        compose.onNode(hasSetTextAction() and hasText("Date")).performTextInput(ende.format(DateTimeFormatter.ofPattern("MMddyyyy")))
        klick("Wählen")
        // The form shows the chosen end date as dd.MM.yyyy.
        compose.onNodeWithText(ende.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))).assertExists()

        // Selects a grace period of 60 minutes, checked at 152 as grace_period_minutes.
        imFormular("60")
        // Flips the form's first two toggleable controls. The check at 152 expects
        // allow_single_snooze to end up false.
        compose.onAllNodes(isToggleable())[0].performScrollTo().performClick()
        compose.onAllNodes(isToggleable())[1].performScrollTo().performClick()
        imFormular("Anlegen")

        warteWeg("Neue Aufgabe")
        // The day label appears twice, once for each of the two time rows in the list.
        compose.onAllNodesWithText(tage.joinToString(", ") { kurz[it - 1] }).assertCountEquals(2)
        val a = aufgabeAufServer("Spaziergang")!!
        // Privacy "private" and the start date of today come from defaults the form did not
        // change.
        assertEquals(listOf("general", "20 Minuten", "private", heute.toString(), ende.toString()),
            listOf(a.type, a.instruction, a.privacyLevel, a.startDate, a.endDate))
        val z = JSONArray(a.schedulesJson)
        assertEquals(listOf("08:00", "21:00"), (0 until z.length()).map { z.getJSONObject(it).getString("time") })
        val z0 = z.getJSONObject(0)
        // JSONArray prints "[1,2]". Inserting spaces makes it match List.toString's "[1, 2]".
        assertEquals(listOf<Any>("weekdays", tage.toString(), 60, false), listOf<Any>(z0.getString("recurrence_type"),
            z0.getJSONArray("weekdays").toString().replace(",", ", "), z0.getInt("grace_period_minutes"), z0.getBoolean("allow_single_snooze")))

        // Its occurrences reach Heute.
        klick("Heute")
        // Today is one of the chosen days, so the new task has an occurrence in the Heute tab.
        warteAuf("Spaziergang")
    }

    @Test
    fun aufgabeAusDerZeileBearbeiten() {
        planOeffnen()
        // Index 0 is the first Ramipril row. Tapping it opens the edit form.
        compose.onAllNodesWithText("Ramipril")[0].performClick()
        compose.onNodeWithText("Aufgabe bearbeiten").assertExists()
        compose.onNode(hasSetTextAction() and hasText("Ramipril")).assertExists()
        // The seeded end date, ten days ahead, is preloaded into the form.
        for (text in listOf("08:00", "19:00", heute.plusDays(10).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))))
            compose.onNodeWithText(text).assertExists()
        // For a medication the instruction field is found by this label.
        compose.onNode(hasSetTextAction() and hasText("Dosis / Anweisung, z. B. 1 Tablette"))
            .performTextReplacement("2 Tabletten")
        imFormular("Ende (optional)")
        // "Ohne Ende" clears the end date, which the check at 178 expects to be null.
        klick("Ohne Ende")
        imFormular("Speichern")

        warteWeg("Aufgabe bearbeiten")
        // Both Ramipril rows show the new instruction.
        compose.onAllNodesWithText("2 Tabletten").assertCountEquals(2)
        val a = aufgabeAufServer("Ramipril")!!
        assertEquals("2 Tabletten", a.instruction)
        assertNull(a.endDate)
    }

    @Test
    fun aufgabePausierenUndFortsetzen() {
        planOeffnen()
        klick("Blutdruck messen")
        imFormular("Pausieren")
        // Once paused, the task leaves the active list.
        warteWeg("Blutdruck messen")
        assertEquals("paused", aufgabeAufServer("Blutdruck messen")!!.status)

        klick("Pausiert")
        klick("Blutdruck messen")
        imFormular("Fortsetzen")
        warteWeg("Blutdruck messen")
        // After resuming, it is back under Aktiv.
        klick("Aktiv")
        compose.onNodeWithText("Blutdruck messen").assertExists()
        assertEquals("active", aufgabeAufServer("Blutdruck messen")!!.status)
    }

    @Test
    fun aufgabeBeendenOderLoeschen() {
        planOeffnen()
        compose.onAllNodesWithText("Ramipril")[0].performClick()
        imFormular("Beenden oder löschen")
        // "Zurück" only closes the confirmation and leaves the edit form open.
        klick("Zurück")
        compose.onNodeWithText("Ja, beenden").assertDoesNotExist()
        compose.onNodeWithText("Aufgabe bearbeiten").assertExists()

        imFormular("Beenden oder löschen")
        klick("Ja, beenden")
        // An ended task leaves the active list and reappears under Beendet.
        warteWeg("Ramipril")
        klick("Beendet")
        compose.onAllNodesWithText("Ramipril")[0].performClick()
        imFormular("Beenden oder löschen")
        klick("Endgültig löschen")
        warteAuf("Keine beendeten Aufgaben.")
        // After final deletion the task is no longer in the local database.
        assertNull(aufgabeAufServer("Ramipril"))
    }

    @Test
    fun ohneVerbindungSagtSpeichernDassInternetFehlt() {
        planOeffnen()
        compose.onNode(hasContentDescription("Hinzufügen")).performClick()
        compose.onNode(hasSetTextAction() and hasText("Name des Medikaments")).performTextInput("Ibuprofen")
        ServerStandIn.stop()
        imFormular("Anlegen")
        warteAuf("Zum Anlegen oder Ändern von Aufgaben braucht die App Internet.")
    }
}
