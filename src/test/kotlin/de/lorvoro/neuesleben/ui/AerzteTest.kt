/*
 * Drives the doctors' screen of HauptActivity through the Compose test rule against ServerStandIn.
 * It covers listing, inviting, releasing or declining accepted invitations, ending access,
 * withdrawing and resending, the folded history, links to the server's pages, and back navigation.
 * Server state is prepared through Container.api and ServerStandIn before the screen opens, and
 * the UI is then found by its visible texts. Every wait goes through bis, which idles the main
 * looper before each check. Snackbars are waited out so they do not cover the next tap.
 */
package de.lorvoro.neuesleben.ui

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import de.lorvoro.neuesleben.ServerRegel
import de.lorvoro.neuesleben.daten.Container
import de.lorvoro.neuesleben.netz.Sync
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.ServerStandIn
import java.util.Locale

/** The doctors' screen (Mehr -> "Ärztinnen und Ärzte") against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class AerzteTest {
    @get:Rule(order = 0)
    val server = ServerRegel(angemeldet = true, vorher = { frischeModellFabrik() })

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<HauptActivity>()

    private val ctx get() = compose.activity
    /**
     * The zone stored at login, used to format expected dates the way the screen does.
     */
    private val zone get() = Container.einst.zeitzone

    /**
     * Waits up to ten seconds, idling the main looper before each check; waitUntil fails the test
     * when time runs out.
     */
    private fun bis(bedingung: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); bedingung() }
    private fun warte(text: String, teil: Boolean = false) =
        bis { compose.onAllNodesWithText(text, substring = teil).fetchSemanticsNodes().isNotEmpty() }
    private fun weg(text: String, teil: Boolean = false) =
        bis { compose.onAllNodesWithText(text, substring = teil).fetchSemanticsNodes().isEmpty() }
    /** A snackbar shows and goes (it would cover the next tap). */
    private fun meldung(text: String) { warte(text); weg(text) }
    /**
     * Waits for the text, scrolls it into view and taps it. If several nodes carry that exact
     * text, onNodeWithText fails.
     */
    private fun tippe(text: String) { warte(text); compose.onNodeWithText(text).performScrollTo().performClick() }
    /** Heute is a lazy list: scrolls to [text] on it, or fails. */
    private fun aufHeute(text: String) = runCatching {
        // performScrollToNode throws when no item matches, and runCatching turns that into false.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring = true)) }.isSuccess
    /**
     * Presses system back through the activity's dispatcher on the UI thread.
     */
    private fun systemZurueck() = compose.runOnUiThread { ctx.onBackPressedDispatcher.onBackPressed() }
    /**
     * Matching only nodes inside a dialog tells the confirm button apart from a list button with
     * the same text.
     */
    private fun imDialog(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()
    private fun feld(label: String) = compose.onNode(hasSetTextAction() and hasText(label))
    private fun pfeilZurueck() = compose.onNodeWithContentDescription("Zurück").performScrollTo().performClick()
    /**
     * Takes the next activity the app started, checks that it is a VIEW intent and returns its URI
     * as text. Each call consumes one started activity.
     */
    private fun geoeffnet(): String { val i: Intent = shadowOf(ctx.application).nextStartedActivity; assertEquals(Intent.ACTION_VIEW, i.action); return i.dataString!! }
    /**
     * Index 0 is used because Mehr can match more than one node. The list counts as open once Im
     * Portal öffnen shows.
     */
    private fun aerzte() { compose.onAllNodesWithText("Mehr")[0].performClick(); tippe("Ärztinnen und Ärzte"); warte("Im Portal öffnen") }

    /** Invites through the app's Api (after the start's sync, which must not overwrite later counters). */
    private fun einladen(email: String, name: String): Long {
        // The same HauptModell instance as the activity's, obtained from the activity's
        // ViewModelProvider.
        val vm = ViewModelProvider(ctx)[HauptModell::class.java]
        bis { !vm.syncLaeuft.value }
        return runBlocking {
            Container.api.arztEinladen(JSONObject().put("email", email).put("name", name).put("einwilligung", true))
            val a = Container.api.aerzte()
            (0 until a.length()).map { a.getJSONObject(it) }.last { it.getString("email") == email }.getLong("id")
        }
    }
    private fun freigegeben(email: String): Long {
        val id = einladen(email, "Dr. Clausen")
        // A released doctor takes two steps: the practice accepts the invitation, then the user
        // releases the data.
        ServerStandIn.einladungAnnehmen(email)
        runBlocking { Container.api.arztAktion(id, "freigeben") }
        return id
    }
    /**
     * single fails unless exactly one entry of the parsed list has this id.
     */
    private fun freigabe(id: Long) = runBlocking { Freigabe.liste(Container.api.aerzte()) }.single { it.id == id }

    @Test
    fun listeZeigtWartendeAktiveUndEingeladeneMitStatusUndDaten() {
        val a = einladen("adler@praxis.de", "Dr. Adler")
        einladen("berg@praxis.de", "Dr. Berg")
        ServerStandIn.einladungAnnehmen("berg@praxis.de")
        val c = freigegeben("clausen@praxis.de")
        aerzte()
        warte("Dr. Clausen")
        // Waiting requests first, then active shares, then open invitations.
        val oben = listOf("Dr. Berg", "Dr. Clausen", "Dr. Adler")
            .map { compose.onNodeWithText(it).fetchSemanticsNode().positionInRoot.y }
        // The rows' y positions are already in ascending order only if Berg sits above Clausen,
        // who sits above Adler.
        assertEquals(oben.sorted(), oben)
        warte("WARTET AUF IHRE BESTÄTIGUNG")
        warte("Freigegeben")
        // Expected dates are built with Texte in the stored zone from the server's own timestamps,
        // so the check does not depend on the clock.
        warte("Freigegeben am ${Texte.datumZeit(freigabe(c).freigegebenAm!!, zone)} Uhr")
        warte("0 von 0 Medikamenten und Aufgaben, auch künftige")
        warte("Keine Messwerte")
        warte("Bisher nicht angesehen.")
        warte("Einladung verschickt")
        warte("Eingeladen am ${Texte.datumZeit(freigabe(a).eingeladenAm, zone)} Uhr. Der Link gilt 14 Tage.")
    }

    @Test
    fun leereListeFehlerkarteUndHinweisFuerEinenAlterenServer() {
        aerzte()
        warte("Noch keine Freigaben oder Einladungen.")
        // A server without the doctors' API answers 404.
        System.setProperty("neuesleben.server", server.adresse + "/alt")
        // Leaving and reopening the screen makes it load again with the new address.
        pfeilZurueck()
        tippe("Ärztinnen und Ärzte")
        warte("Der Server kennt diese Funktion noch nicht. Bitte nutzen Sie vorerst das Portal.")
        System.setProperty("neuesleben.server", server.adresse)
        tippe("Erneut versuchen")
        warte("Noch keine Freigaben oder Einladungen.")
        // With the server stopped, loading fails as a network error, which has its own text and a
        // retry button.
        ServerStandIn.stop()
        pfeilZurueck()
        tippe("Ärztinnen und Ärzte")
        warte("Zum Anzeigen der Freigaben braucht die App Internet.")
        warte("Erneut versuchen")
    }

    @Test
    fun einladenPrueftAdresseUndEinwilligungUndSendet() {
        aerzte()
        tippe("Ärztin oder Arzt einladen")
        // An address without @ is refused by the form before anything is sent.
        feld("E-Mail-Adresse").performTextInput("praxis-weber")
        tippe("Einladung senden")
        warte("Bitte eine gültige E-Mail-Adresse eingeben.")
        feld("E-Mail-Adresse").performTextReplacement("weber@praxis.de")
        tippe("Einladung senden")
        warte("Bitte bestätigen Sie die Einwilligung – ohne sie können wir niemanden einladen.")
        // Neither refused attempt reached the server, whose list is still empty.
        assertEquals(0, runBlocking { Container.api.aerzte() }.length())

        feld("Name").performTextInput("Dr. Weber")
        feld("Angabe zu Ihnen").performTextInput("geb. 1.2.1950")
        // The first toggle on the form is the Messwerte switch, which the later check of messwerte
        // confirms.
        compose.onAllNodes(isToggleable())[0].performScrollTo().performClick()   // Messwerte
        tippe(ARZT_EINWILLIGUNG)
        // An address the server refuses keeps the form open with its message.
        feld("E-Mail-Adresse").performTextReplacement("we ber@praxis.de")
        tippe("Einladung senden")
        warte("Das hat der Server nicht angenommen. Stimmt die E-Mail-Adresse?")
        feld("E-Mail-Adresse").performTextReplacement("weber@praxis.de")
        tippe("Einladung senden")
        warte("Einladung an weber@praxis.de verschickt.")
        warte("Einladung verschickt")   // the reloaded list
        val j = runBlocking { Container.api.aerzte() }.getJSONObject(0)
        assertEquals("Dr. Weber", j.getString("anzeigename"))
        assertEquals("geb. 1.2.1950", j.getString("angabe"))
        assertTrue(j.getBoolean("messwerte"))
    }

    @Test
    fun angenommeneFreigebenOderAblehnenUndDieZaehlerFolgen() {
        einladen("berg@praxis.de", "Dr. Berg")
        einladen("clausen@praxis.de", "Dr. Clausen")
        ServerStandIn.einladungAnnehmen("berg@praxis.de")
        ServerStandIn.einladungAnnehmen("clausen@praxis.de")
        // The sync brings the count of waiting requests that Heute shows.
        runBlocking { Sync.ausfuehren(ctx) }
        // Heute shows the waiting requests and leads to them.
        bis { aufHeute("2 Praxen haben Ihre Einladung angenommen") }
        tippe("Jetzt prüfen")
        warte("Dr. Berg")
        // Index 0 takes the first Daten freigeben button; the dialog text then confirms that it
        // belongs to Dr. Berg.
        compose.onAllNodesWithText("Daten freigeben")[0].performScrollTo().performClick()
        warte("Dr. Berg (berg@praxis.de) sieht dann", teil = true)
        imDialog("Daten freigeben")
        meldung("Freigegeben.")
        tippe("Nicht freigeben")
        warte("Nicht freigeben?")
        imDialog("Nicht freigeben")
        meldung("Nicht freigegeben.")
        // The declined request moves into the history, whose count is shown in the heading.
        warte("Frühere Einladungen und Freigaben (1) ▸")
        pfeilZurueck()
        // Mehr now counts the one released doctor.
        warte("1 mit Freigabe")
        compose.onAllNodesWithText("Heute")[0].performClick()
        warte(Texte.heuteLang(zone).uppercase(Locale.ROOT))
        // With no request left waiting, the card is gone from Heute.
        assertFalse(aufHeute("Ihre Einladung angenommen"))
    }

    @Test
    fun zugriffBeendenZurueckziehenUndErneutSenden() {
        einladen("adler@praxis.de", "Dr. Adler")
        freigegeben("clausen@praxis.de")
        aerzte()
        tippe("Erneut senden")
        meldung("Einladung erneut verschickt.")
        tippe("Zurückziehen")
        warte("Der Link in der E-Mail an adler@praxis.de funktioniert dann nicht mehr.")
        // Cancelling closes the dialog and keeps the invitation in the list.
        imDialog("Abbrechen")
        weg("Einladung zurückziehen?")
        compose.onNodeWithText("Dr. Adler").assertExists()
        tippe("Zurückziehen")
        imDialog("Zurückziehen")
        meldung("Einladung zurückgezogen.")
        tippe("Zugriff beenden")
        warte("Zugriff beenden?")
        imDialog("Zugriff beenden")
        meldung("Zugriff beendet.")
        // Both the withdrawn invitation and the ended access move to the history, which is counted
        // as 2.
        warte("Noch keine Freigaben oder Einladungen.")
        warte("Frühere Einladungen und Freigaben (2) ▸")
    }

    @Test
    fun fruehereEinladungenKlappenAufUndZu() {
        val a = einladen("adler@praxis.de", "Dr. Adler")
        // Ending an invitation that was never accepted shows in the history as withdrawn.
        runBlocking { Container.api.arztAktion(a, "beenden") }
        aerzte()
        tippe("Frühere Einladungen und Freigaben (1) ▸")
        warte("adler@praxis.de · Zurückgezogen am ${Texte.datum(freigabe(a).beendetAm!!, zone)}", teil = true)
        // The arrow in the heading flips from ▸ to ▾ once the history is open, so the same row is
        // tapped under its new text.
        tippe("Frühere Einladungen und Freigaben (1) ▾")
        weg("adler@praxis.de · Zurückgezogen", teil = true)
    }

    @Test
    fun portalUndDatenschutzOeffnenDieSeitenDesServers() {
        val c = freigegeben("clausen@praxis.de")
        aerzte()
        tippe("Auswahl im Portal ändern")
        // Each link opens a page under the rule's server address, and the one for a released
        // doctor adds that doctor's id.
        assertEquals(server.adresse + "/aerzte/$c", geoeffnet())
        tippe("Im Portal öffnen")
        assertEquals(server.adresse + "/aerzte", geoeffnet())
        tippe("Ärztin oder Arzt einladen")
        tippe("Datenschutzerklärung lesen")
        assertEquals(server.adresse + "/datenschutz", geoeffnet())
    }

    @Test
    fun zurueckFuehrtVomFormularZurListeUndZuMehr() {
        aerzte()
        tippe("Ärztin oder Arzt einladen")
        warte("Einladung senden")
        // Back from the form returns to the list. A second back leaves to Mehr, recognised by its
        // Erinnerungssignal entry.
        systemZurueck()
        warte("Im Portal öffnen")
        systemZurueck()
        warte("Erinnerungssignal")
        tippe("Ärztinnen und Ärzte")
        tippe("Ärztin oder Arzt einladen")
        // The form's Abbrechen and the toolbar's back arrow must follow the same way as system
        // back.
        tippe("Abbrechen")
        warte("Im Portal öffnen")
        pfeilZurueck()
        warte("Erinnerungssignal")
    }
}
