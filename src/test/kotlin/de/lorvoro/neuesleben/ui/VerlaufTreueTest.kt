/*
 * Checks the Verlauf and Treue tabs against histories built the way the app builds them. A task is
 * created on the server, a sync fetches its occurrences, actions are recorded locally with
 * backdated times through Aktionen.lokal, and a second sync sends them. The rules run in order:
 * TestName (-1), so that aufbau can branch on the running test's method name; then ServerRegel,
 * which seeds the data; then the compose rule, which launches the activity. Each test then reads
 * summaries, day cards, measurements or the adherence chart by their visible text.
 */
package de.lorvoro.neuesleben.ui

import android.content.Context
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import de.lorvoro.neuesleben.ServerRegel
import de.lorvoro.neuesleben.daten.Aktionen
import de.lorvoro.neuesleben.daten.Container
import de.lorvoro.neuesleben.netz.Sync
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestName
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ServerStandIn
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

// No screen-size qualifier here: with one, a text field in a dialog never gets idle (robolectric#8460).
/** The Verlauf and Treue tabs over a history made through the app's own queue (Aktionen.lokal + Sync). */
@RunWith(RobolectricTestRunner::class)
class VerlaufTreueTest {
    private val berlin = ZoneId.of("Europe/Berlin")
    private val heute = LocalDate.now(berlin)

    /**
     * Order -1 fills in the method name before the server rule calls aufbau with it.
     */
    @get:Rule(order = -1)
    val name = TestName()

    @get:Rule(order = 0)
    val server = ServerRegel(angemeldet = true, vorher = { ctx -> aufbau(ctx) })

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<HauptActivity>()

    /** Each test's history: (days ago, action, minutes after 08:00) for a daily "Ramipril" at 08:00. */
    private suspend fun aufbau(ctx: Context) = when (name.methodName) {
        "treueOhneEinnahmen" -> Unit
        "verlaufMesswerteDerLetzten30Tage" -> messwerte(ctx)
        "treueGrafikDerLetztenFuenfTage" -> ramipril(ctx, 4, null,
            listOf(Triple(4L, "taken", 10L), Triple(3L, "taken", 50L), Triple(2L, "skipped", 5L),
                Triple(1L, "taken", 5L), Triple(0L, "taken", 5L)))
        "treueSternchenSerie" -> ramipril(ctx, 4, null, (0L..4L).map { Triple(it, "taken", 5L) })
        else -> ramipril(ctx, 4, 1,
            listOf(Triple(4L, "taken", 10L), Triple(3L, "taken", 50L), Triple(2L, "skipped", 5L)))
    }

    private fun tag(vorTagen: Long) = heute.minusDays(vorTagen)

    /**
     * von and bis count days back from today for the start and end date; a null bis means no end
     * date.
     */
    private suspend fun ramipril(ctx: Context, von: Long, bis: Long?, quittungen: List<Triple<Long, String, Long>>) {
        val t = JSONObject().put("type", "medication").put("name", "Ramipril").put("instruction", "1 Tablette")
            .put("start_date", tag(von).toString()).put("schedules", JSONArray().put(JSONObject().put("time", "08:00")))
        if (bis != null) t.put("end_date", tag(bis).toString())
        Container.api.aufgabeAnlegen(t)
        Sync.ausfuehren(ctx)
        // first() takes the current snapshot of the occurrence list after the sync.
        val liste = Container.db.faelligkeiten().alleFlow().first()
        for ((vorTagen, aktion, minuten) in quittungen) {
            // With a single 08:00 schedule there is exactly one occurrence per date. single throws
            // if a day is missing.
            val f = liste.single { it.localDate == tag(vorTagen).toString() }
            // scheduledAt is in epoch milliseconds. For example, 10 minutes adds 600 000, which is
            // a confirmation at 08:10.
            Aktionen.lokal(ctx, f.id, aktion, wann = f.scheduledAt + minuten * 60_000)
        }
        // The second sync sends the queued actions, so the server holds them before the activity
        // starts.
        Sync.ausfuehren(ctx)
    }

    /** Urine 300 ml five days back (through its task, before the 5-day window), today 200 + 150 ml and a weight. */
    private suspend fun messwerte(ctx: Context) {
        // Start and end are the same day, five days back, so the following single() finds exactly
        // one occurrence.
        Container.api.aufgabeAnlegen(JSONObject().put("type", "urine_output").put("name", "Urin")
            .put("start_date", tag(5).toString()).put("end_date", tag(5).toString())
            .put("schedules", JSONArray().put(JSONObject().put("time", "08:00"))))
        Sync.ausfuehren(ctx)
        val f = Container.db.faelligkeiten().alleFlow().first().single()
        // The 300 ml is recorded through that occurrence and stamped five minutes after its
        // planned time, five days ago.
        Aktionen.lokal(ctx, f.id, "measurement", JSONObject().put("value", 300), f.scheduledAt + 5 * 60_000)
        Sync.ausfuehren(ctx)
        // These measurements are posted directly and dated now. The urine values 200 and 150 give
        // the running totals 200 and 350 ml.
        Container.api.messwert(JSONObject().put("type", "urine_output").put("value", 200))
        Container.api.messwert(JSONObject().put("type", "urine_output").put("value", 150))
        Container.api.messwert(JSONObject().put("type", "weight").put("value", 72.5).put("note", "nach dem Frühstück"))
    }

    /** The device's own time (it runs in another zone than Berlin) for a Berlin time on a day. */
    private fun hier(vorTagen: Long, uhr: String, trenner: String = " ") = "hier$trenner" +
        ZonedDateTime.of(tag(vorTagen), LocalTime.parse(uhr), berlin).withZoneSameInstant(ZoneId.systemDefault()).toLocalTime()

    private fun datum(vorTagen: Long) = tag(vorTagen).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
    private fun gibt(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun warteAuf(text: String) = compose.waitUntil(10_000) { gibt(text) }
    private fun klick(text: String) = compose.onNodeWithText(text).performClick()
    /** Scrolls the tab's list to each text in turn (this fails when a text is not there). */
    private fun sieht(vararg texte: String) =
        texte.forEach { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(it)) }

    private fun verlaufOeffnen() {
        klick("Verlauf")
        // The five-day heading appearing is the sign that the tab has loaded.
        warteAuf("LETZTE 5 TAGE")
    }

    @Test
    fun verlaufZusammenfassungDerLetztenFuenfTage() {
        verlaufOeffnen()
        sieht("2 von 4 bestätigt", "1 davon verspätet · 1 noch offen · 1 ausgelassen",
            "Doch genommen? Eintrag unten antippen und die Uhrzeit nachtragen.")
    }

    @Test
    fun verlaufTageskartenDerLetztenFuenfTage() {
        verlaufOeffnen()
        sieht(datum(1), datum(2), datum(3), datum(4))
        // Today has no card because the default task ended yesterday.
        compose.onNodeWithText(datum(0)).assertDoesNotExist()
        for (t in 1L..4L) sieht(datum(t), "Ramipril", "08:00", hier(t, "08:00"))
        val nb = "\u00A0"
        // The 10-minute confirmation gets a star. The 50-minute one shows plain "eingenommen"
        // marked verspätet.
        sieht("★ eingenommen", "bestätigt 08:10 · ${hier(4, "08:10", nb)}",
            "eingenommen", "bestätigt 08:50 · ${hier(3, "08:50", nb)} · verspätet",
            "ausgelassen", "ausgelassen 08:05 · ${hier(2, "08:05", nb)}",
            "überfällig", "1 Tablette")
    }

    @Test
    fun verlaufMesswerteDerLetzten30Tage() {
        verlaufOeffnen()
        // Measurements load apart from the day cards, so the test waits for today's date first.
        warteAuf(datum(0))
        sieht(datum(0), "MESSWERTE", "Gewicht", "72,5 kg", "nach dem Frühstück", "AUSSCHEIDUNG",
            "200 ml", "bisher 200 ml", "150 ml", "bisher 350 ml", "350 ml", "Tagessumme",
            datum(5), "bisher 300 ml", "Ältere Tage zeigen nur Messwerte.")

        klick("Plan")
        ServerStandIn.stop()
        verlaufOeffnen()
        warteAuf("Messwerte konnten nicht geladen werden.")
    }

    @Test
    fun verlaufAusgelassenesNachtragen() {
        verlaufOeffnen()
        sieht("ausgelassen")
        // Tapping the skipped entry (two days ago) offers to record it as taken.
        klick("ausgelassen")
        compose.onNodeWithText("Doch eingenommen?").assertExists()
        klick("Genommen um")
        // Choosing hour 21 and confirming records the intake at 21:00.
        compose.onNode(hasContentDescription("21 hours")).performClick()
        klick("Übernehmen")
        klick("Eingenommen")
        warteAuf("Nachgetragen: Ramipril gilt jetzt als eingenommen.")
        // The summary now counts 3 of 4, with the 21:00 one also late.
        sieht("3 von 4 bestätigt", "2 davon verspätet · 1 noch offen", "bestätigt 21:00 · ${hier(2, "21:00", "\u00A0")} · verspätet")
        // The server keeps it: after the next sync it is still taken at 21:00.
        val f = runBlocking {
            Sync.ausfuehren(server.context)
            Container.db.faelligkeiten().alleFlow().first().single { it.localDate == tag(2).toString() }
        }
        assertEquals("TAKEN_SELF", f.status)
        // 08:00 to 21:00 is 13 hours, so confirmedAt is scheduledAt plus 13 × 3 600 000 ms.
        assertEquals(f.scheduledAt + 13 * 3_600_000, f.confirmedAt)
    }

    @Test
    fun treueGrafikDerLetztenFuenfTage() {
        klick("Treue")
        warteAuf("Pünktlichkeit")
        // Yesterday and today (5 minutes) are the two-day star streak, and day 3's 50 minutes
        // shows as "50 Min".
        sieht("Sternchen-Serie: 2 Tage", "50 Min", "!", "60", "0", "unter 45 Minuten ★", "45 Minuten und mehr",
            "ausgelassen oder nicht bestätigt", "★ = bestätigt weniger als 45 Minuten nach dem geplanten Zeitpunkt.")
        val kurz = listOf("Mo", "Di", "Mi", "Do", "Fr", "Sa", "So")
        // Each of the five days appears on the chart by its weekday abbreviation (ISO 1 = Mo).
        for (t in 0L..4L) sieht(kurz[tag(t).dayOfWeek.value - 1])
    }

    @Test
    fun treueOhneEinnahmen() {
        klick("Treue")
        // This test's branch of aufbau seeds nothing, so the chart's legend is absent.
        warteAuf("Noch keine Einnahmen – sobald Sie bestätigen, erscheint hier die Pünktlichkeit je Tag.")
        compose.onNodeWithText("unter 45 Minuten ★").assertDoesNotExist()
    }

    @Test
    fun treueSternchenSerie() {
        klick("Treue")
        // Five starred days in a row replace the streak label with this message.
        warteAuf("5 Tage in Folge mit Stern – weiter so!")
        compose.onNodeWithText("Sternchen-Serie", substring = true).assertDoesNotExist()
    }
}
