package de.lorvoro.neuesleben.ui

import android.content.Context
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import de.lorvoro.neuesleben.ServerRegel
import de.lorvoro.neuesleben.daten.Aktionen
import de.lorvoro.neuesleben.daten.Container
import de.lorvoro.neuesleben.netz.Sync
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ServerStandIn

/** A zone where it is about noon now, so that times a few hours back or ahead stay on today. */
internal val MITTAG: String = (12 - java.time.OffsetDateTime.now(ZoneOffset.UTC).hour).let {
    if (it == 0) "Etc/GMT" else if (it > 0) "Etc/GMT-$it" else "Etc/GMT+${-it}"
}

/** The local time [minuten] from now in [MITTAG], as the plan form writes it. */
internal fun uhr(minuten: Long): String = LocalTime.now(ZoneId.of(MITTAG)).plusMinutes(minuten).toString().take(5)

/** Creates a task as Plan.kt sends it, for one day only (today, or [tag] days from it), with one time. */
internal suspend fun aufgabe(typ: String, name: String, zeit: String, anweisung: String = "",
                             karenz: Int = 30, schieben: Boolean = true, tag: Long = 0): JSONObject {
    val heute = LocalDate.now(ZoneId.of(MITTAG)).plusDays(tag).toString()
    return Container.api.aufgabeAnlegen(
        JSONObject().put("type", typ).put("name", name).put("instruction", anweisung)
            .put("start_date", heute).put("end_date", heute).put("privacy_level", "private")
            .put("schedules", JSONArray().put(JSONObject().put("time", zeit).put("recurrence_type", "daily")
                .put("weekdays", JSONArray()).put("grace_period_minutes", karenz).put("allow_single_snooze", schieben)))
    )
}

/** Confirms the occurrence of [name] through the app's own action path and syncs it to the server. */
internal suspend fun bestaetigen(ctx: Context, name: String, aktion: String, wann: Long? = null) {
    Sync.ausfuehren(ctx)
    val f = Container.db.faelligkeiten().offene().first { it.taskName == name }
    Aktionen.lokal(ctx, f.id, aktion, wann = wann)
    Sync.ausfuehren(ctx)
}

/**
 * Waits until [bedingung] holds: real threads reach the stand-in, and the screen's clock moves on
 * with the waiting (its delays: the 400 ms before loading values, the 2 s poll of the device state).
 */
internal fun AndroidComposeTestRule<*, *>.warteBis(bedingung: () -> Boolean) =
    waitUntil(10_000) { mainClock.advanceTimeBy(50); bedingung() }

/** Waits until a node matching [m] shows, scrolling the Heute list to it where it lies below the fold. */
internal fun AndroidComposeTestRule<*, *>.finde(m: SemanticsMatcher): SemanticsNodeInteraction {
    warteBis {
        runCatching { onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(m) }
        onAllNodes(m).fetchSemanticsNodes().isNotEmpty()
    }
    return onAllNodes(m).onFirst()
}

internal fun AndroidComposeTestRule<*, *>.warte(text: String, teil: Boolean = false) = finde(hasText(text, substring = teil))

/** Lets the snackbar showing run out (it covers the lower part of the small screen). */
internal fun AndroidComposeTestRule<*, *>.meldungAbwarten() {
    mainClock.advanceTimeBy(11_000)
    waitForIdle()
}

/** Taps the refresh button and waits until the app's queue has reached the stand-in. */
internal fun AndroidComposeTestRule<*, HauptActivity>.abgleichen() {
    finde(hasContentDescription("Aktualisieren")).performClick()
    val modell = ViewModelProvider(activity)[HauptModell::class.java]
    warteBis { waitForIdle(); !modell.syncLaeuft.value }
    assertEquals(0, runBlocking { Container.db.aktionen().alle() }.size)
}

/** The stand-in's status of each occurrence, read through the app's Api. */
internal fun serverStatus(): Map<String, String> = runBlocking {
    val occ = Container.api.sync(JSONArray(), geraeteName = "Robolectric", appVersion = "0.36").getJSONArray("occurrences")
    (0 until occ.length()).associate { occ.getJSONObject(it).getString("task_name") to occ.getJSONObject(it).getString("status") }
}

/** The Heute tab: header, due cards and today's list. */
@RunWith(RobolectricTestRunner::class)
class HeuteTest {
    private val zoneVorher = TimeZone.getDefault()
    private val jetzt = uhr(0)
    private val vorStunde = uhr(-60)
    private val magnesium = uhr(-150)
    private val inStunde = uhr(60)
    private val abends = uhr(180)

    @get:Rule(order = 0)
    val server = ServerRegel(angemeldet = true, zeitzone = MITTAG, vorher = { ctx ->
        TimeZone.setDefault(TimeZone.getTimeZone(MITTAG))
        aufgabe("medication", "Ibuprofen", jetzt, "Eine Tablette")
        aufgabe("general", "Spaziergang", vorStunde, schieben = false)
        aufgabe("medication", "Aspirin", uhr(-20))
        aufgabe("medication", "Magnesium", magnesium)
        aufgabe("medication", "Vitamin D", inStunde)
        aufgabe("general", "Abendtee", abends)
        aufgabe("medication", "Eisen", jetzt, tag = -1)
        bestaetigen(ctx, "Eisen", "taken")
        bestaetigen(ctx, "Aspirin", "taken")
        bestaetigen(ctx, "Magnesium", "skipped", System.currentTimeMillis() - 100 * 60_000L)
    })

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<HauptActivity>()

    @After
    fun zoneZurueck() = TimeZone.setDefault(zoneVorher)

    @Test
    fun kopfZeigtTagGrussUndStandUndAktualisiert() {
        val tag = LocalDate.now(ZoneId.of(MITTAG)).format(DateTimeFormatter.ofPattern("EEEE, d. MMMM", Locale.GERMAN))
        compose.warte(tag.uppercase(Locale.ROOT))
        compose.warte("Guten Tag, Anna.")
        compose.warte("1 von 6 Einnahmen sind erledigt.")
        // Refresh: a task added meanwhile on the server appears; the spinner shows while the sync waits.
        runBlocking { aufgabe("general", "Blumen gießen", uhr(200)) }
        val knopf = compose.finde(hasContentDescription("Aktualisieren"))
        synchronized(ServerStandIn) {
            knopf.performClick()
            compose.finde(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate))
        }
        compose.warte("1 von 7 Einnahmen sind erledigt.")
        compose.warte("Blumen gießen")
        // A failed sync shows the fixed hint.
        ServerStandIn.stop()
        compose.finde(hasContentDescription("Aktualisieren")).performClick()
        compose.warte("Keine Verbindung zum Server – Erinnerungen laufen trotzdem, Bestätigungen werden nachgetragen.")
    }

    @Test
    fun faelligeKarteBestaetigenVerschiebenAuslassenRueckgaengig() {
        compose.warte("JETZT FÄLLIG · $jetzt")
        compose.warte("Eine Tablette")
        compose.warte("ÜBERFÄLLIG · $vorStunde")
        // Only Ibuprofen can be snoozed: Spaziergang does not allow it.
        compose.warte("30 Min").performClick()
        compose.warte("In 30 Minuten erinnern wir noch einmal", teil = true)
        compose.warte("VERSCHOBEN · $jetzt")
        compose.onAllNodesWithText("30 Min").assertCountEquals(1)
        compose.meldungAbwarten()
        compose.warte("Eingenommen").performClick()
        compose.warte("Einnahme bestätigt.")
        compose.onNodeWithText("Rückgängig").performClick()
        compose.warte("JETZT FÄLLIG · $jetzt")
        compose.meldungAbwarten()
        compose.warte("Erledigt").performClick()
        compose.warte("Erledigt.")
        compose.warteBis { compose.onAllNodesWithText("ÜBERFÄLLIG · $vorStunde").fetchSemanticsNodes().isEmpty() }
        compose.meldungAbwarten()
        compose.warte("Auslassen").performClick()
        compose.warte("Ausgelassen.")
        compose.abgleichen()
        val status = serverStatus()
        assertEquals("SKIPPED", status["Ibuprofen"])
        assertEquals("COMPLETED", status["Spaziergang"])
    }

    @Test
    fun tageslisteZuruecknehmenNachtragenVorab() {
        // Yesterday's entry confirmed just now is still listed, with its date.
        val gestern = LocalDate.now(ZoneId.of(MITTAG)).minusDays(1).format(DateTimeFormatter.ofPattern("dd.MM."))
        compose.finde(hasText("Eisen") and hasText("von $gestern · bestätigt", substring = true) and hasText("rückgängig"))
        compose.warte("überfällig")
        compose.warte(abends)
        compose.warte("demnächst")
        // A confirmation within 60 minutes: tapping it offers to take it back.
        compose.finde(hasText("Aspirin") and hasText("rückgängig")).performClick()
        compose.warte("Bestätigung zurücknehmen?")
        compose.onNodeWithText("Zurücknehmen").performClick()
        compose.warte("Bestätigung zurückgenommen.")
        compose.meldungAbwarten()
        // A skipped entry: tapping it back-dates it to its time.
        compose.finde(hasText("Magnesium") and hasText("ausgelassen", substring = true)).performClick()
        compose.warte("Doch eingenommen?")
        compose.onNode(hasText("Eingenommen") and hasAnyAncestor(isDialog())).performClick()
        compose.warte("Nachgetragen: Magnesium gilt jetzt als eingenommen.")
        compose.warte("bestätigt $magnesium", teil = true)
        compose.meldungAbwarten()
        // An entry due within 120 minutes can be confirmed ahead.
        compose.finde(hasText("Vitamin D") and hasText("jetzt einnehmen")).performClick()
        compose.warte("Jetzt einnehmen?")
        compose.onNode(hasText("Eingenommen") and hasAnyAncestor(isDialog())).performClick()
        compose.finde(hasText("Vitamin D") and hasText("rückgängig"))
        compose.abgleichen()
        val status = serverStatus()
        assertEquals("DUE", status["Aspirin"])
        assertEquals("TAKEN_SELF", status["Magnesium"])
        assertEquals("TAKEN_SELF", status["Vitamin D"])
    }
}
