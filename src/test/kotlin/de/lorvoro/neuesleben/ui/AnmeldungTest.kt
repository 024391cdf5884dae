/*
 * Exercises the login screen of HauptActivity against ServerStandIn. It covers switching to
 * account creation and back, validation messages, and a login with a wrong and then the right
 * password. It also covers the resend and reset answers, showing the password, remembering the
 * login, the privacy link and the one-time notification explanation. The order-0 rule registers
 * one confirmed and one unconfirmed account before the activity launches. The helpers find fields
 * by label or content and buttons by text, scrolling to each first.
 */
package de.lorvoro.neuesleben.ui

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.AnnotatedString
import de.lorvoro.neuesleben.ServerRegel
import de.lorvoro.neuesleben.daten.Container
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.ServerStandIn

/** The login screen of HauptActivity against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class AnmeldungTest {
    /**
     * anna is confirmed and can log in; ben is registered but left unconfirmed for the resend
     * test.
     */
    @get:Rule(order = 0)
    val server = ServerRegel(vorher = {
        Container.api.registrieren("anna@example.org", "geheim123", "Anna Beispiel", "Europe/Berlin")
        ServerStandIn.kontoBestaetigen("anna@example.org")
        Container.api.registrieren("ben@example.org", "geheim123", "Ben", "Europe/Berlin")   // unbestätigt
    })

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<HauptActivity>()

    /**
     * hasText matches a text field's label as well as its content, so a remembered e-mail field
     * can be found by the address itself.
     */
    private fun feld(label: String) = compose.onNode(hasSetTextAction() and hasText(label))
    /**
     * Anmelden matches at least two nodes on the login screen, so the second is taken; every other
     * label is taken at its first node.
     */
    private fun knopf(text: String) = compose.onAllNodesWithText(text).let { if (text == "Anmelden") it[1] else it[0] }
        .performScrollTo().performClick()
    /**
     * teil switches to substring matching; waiting fails after 10 seconds.
     */
    private fun warteAuf(text: String, teil: Boolean = false) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = teil).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Compares the field's editable text exactly; a hidden password shows one bullet per
     * character, so geheim123 gives nine bullets.
     */
    private fun zeigt(text: String) = SemanticsMatcher.expectValue(SemanticsProperties.EditableText, AnnotatedString(text))
    private fun anmelden(email: String = "anna@example.org", pw: String = "geheim123") {
        feld("E-Mail-Adresse").performTextInput(email)
        feld("Passwort").performTextInput(pw)
        knopf("Anmelden")
    }

    @Test
    fun wechselZwischenAnmeldenUndNeuesKonto() {
        // With both fields empty, the message appears right after the click with no wait.
        knopf("Anmelden")
        compose.onNodeWithText("Bitte E-Mail-Adresse und Passwort eingeben.").assertExists()
        compose.onNodeWithText("Neues Konto").performClick()
        feld("Ihr Name").assertExists()
        feld("Passwort wiederholen").assertExists()
        compose.onNodeWithText("Konto anlegen").assertExists()
        // Account creation has no remember option, and switching modes clears the earlier message.
        compose.onNodeWithText("Login merken (E-Mail und Passwort)").assertDoesNotExist()
        compose.onNodeWithText("Bitte E-Mail-Adresse und Passwort eingeben.").assertDoesNotExist()
        // Only one Anmelden node exists in this mode, and tapping it returns to the login form.
        compose.onNodeWithText("Anmelden").performClick()
        feld("Ihr Name").assertDoesNotExist()
        compose.onNodeWithText("Passwort vergessen").assertExists()
    }

    @Test
    fun anmeldenMitLeerenFeldernFalschemPasswortUndDannRichtig() {
        knopf("Anmelden")
        compose.onNodeWithText("Bitte E-Mail-Adresse und Passwort eingeben.").assertExists()
        // A wrong password for a confirmed account gives the combined message, which does not say
        // which of the two is wrong.
        anmelden(pw = "falsch1234")
        warteAuf("E-Mail-Adresse oder Passwort ist falsch.")
        // Cleared first because performTextInput adds to the text already in the field.
        feld("Passwort").performTextClearance()
        feld("Passwort").performTextInput("geheim123")
        // The stand-in answers only when the test lets go of it: meanwhile the button waits.
        synchronized(ServerStandIn) {
            knopf("Anmelden")
            // While the answer is held back, the button reads Bitte warten … and is disabled.
            compose.onNodeWithText("Bitte warten …").assertIsNotEnabled()
        }
        // The Treue tab marks the switch to the main screen.
        warteAuf("Treue")
        for (reiter in listOf("Heute", "Plan", "Verlauf", "Treue", "Mehr"))
            compose.onNode(hasText(reiter) and hasClickAction()).assertExists()
        // waitForIdle inside the condition lets pending work run; letzterSync above 0 shows that a
        // sync followed the login.
        compose.waitUntil(10_000) { compose.waitForIdle(); Container.einst.letzterSync > 0 }
    }

    @Test
    fun registrierenMitPflichtangabenUndEinwilligung() {
        compose.onNodeWithText("Neues Konto").performClick()
        feld("E-Mail-Adresse").performTextInput("carla@example.org")
        // sicher12345 has 11 characters, above the 10 named in the label; each click below then
        // fixes one message in turn: the name, the matching repeat, then the consent.
        feld("Passwort (mind. 10 Zeichen)").performTextInput("sicher12345")
        knopf("Konto anlegen")
        compose.onNodeWithText("Bitte Ihren Namen eingeben.").assertExists()
        feld("Ihr Name").performTextInput("Carla Muster")
        feld("Passwort wiederholen").performTextInput("sicher1234x")
        knopf("Konto anlegen")
        compose.onNodeWithText("Die beiden Passwörter sind nicht gleich.").assertExists()
        feld("Passwort wiederholen").performTextClearance()
        feld("Passwort wiederholen").performTextInput("sicher12345")
        knopf("Konto anlegen")
        compose.onNodeWithText("Bitte setzen Sie den Haken bei der Einwilligung.").assertExists()
        // The consent box is the only toggle in account-creation mode, since the remember option
        // is absent there.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        knopf("Konto anlegen")
        warteAuf("Fast geschafft: ", teil = true)
        // A successful registration returns to the login form.
        feld("Ihr Name").assertDoesNotExist()
        compose.onNodeWithText("Passwort vergessen").assertExists()
        ServerStandIn.kontoBestaetigen("carla@example.org")   // the account exists on the server
    }

    @Test
    fun unbestaetigtesKontoBestaetigungErneutSenden() {
        anmelden("ben@example.org")
        warteAuf("Bitte bestätigen Sie zuerst Ihre E-Mail-Adresse.")
        knopf("Bestätigungs-E-Mail erneut senden")
        // The neutral answer does not reveal whether the account exists.
        warteAuf("Falls das Konto existiert, ist eine neue E-Mail unterwegs.")
    }

    @Test
    fun passwortVergessenMitUndOhneEmail() {
        knopf("Passwort vergessen")
        // Without an address the reset is refused, with a hint to fill the address in above.
        compose.onNodeWithText("Bitte oben die E-Mail-Adresse eingeben.").assertExists()
        feld("E-Mail-Adresse").performTextInput("anna@example.org")
        knopf("Passwort vergessen")
        warteAuf("Falls ein Konto existiert, haben wir eine E-Mail zum Zurücksetzen geschickt.")
    }

    @Test
    fun passwortZeigenUndVerbergen() {
        feld("Passwort").performTextInput("geheim123")
        feld("Passwort").assert(zeigt("•••••••••"))
        compose.onNodeWithText("Zeigen").performClick()
        feld("Passwort").assert(zeigt("geheim123"))
        compose.onNodeWithText("Verbergen").performClick()
        feld("Passwort").assert(zeigt("•••••••••"))
        compose.onNodeWithText("Zeigen").assertExists()
    }

    @Test
    fun loginMerkenFuelltAusUndAbschaltenVergisstDasPasswort() {
        anmelden()
        warteAuf("Treue")
        compose.onNode(hasText("Mehr") and hasClickAction()).performClick()
        knopf("Abmelden")
        // Logging out asks for confirmation, and the dialog has its own Abmelden button.
        compose.onNode(hasText("Abmelden") and hasAnyAncestor(isDialog())).performClick()
        warteAuf("Passwort vergessen")
        // Remembered login: the e-mail field is found by its prefilled content, and the password
        // is restored too.
        feld("anna@example.org").assertExists()
        compose.onNodeWithText("Zeigen").performClick()
        feld("Passwort").assert(zeigt("geheim123"))
        // Switching remembering off drops the stored password at once.
        compose.onNode(isToggleable()).performClick()
        assertNull(Container.einst.gemerktesPasswort)
        // After recreation the address stays, but the password and the switch do not.
        compose.activityRule.scenario.recreate()
        feld("anna@example.org").assertExists()
        feld("Passwort").assert(zeigt(""))
        compose.onNode(isToggleable()).assertIsOff()
    }

    @Test
    fun datenschutzerklaerungOeffnetDieSeiteDesServers() {
        compose.onNodeWithText("Neues Konto").performClick()
        knopf("Datenschutzerklärung lesen")
        val intent = shadowOf(compose.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The privacy page is the server's own address plus /datenschutz.
        assertEquals(server.adresse + "/datenschutz", intent.dataString)
    }

    /** Android 13+ only (sdk 35): the branch below 13 (app notification settings) cannot run here. */
    @Test
    fun nachDerErstenAnmeldungEinmalDieErlaubnisErklaeren() {
        // With notifications off, the first login is expected to explain the permission before
        // asking for it.
        shadowOf(compose.activity.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        anmelden()
        warteAuf("Erinnerung erlauben?")
        compose.onNode(hasText("Weiter") and hasAnyAncestor(isDialog())).performClick()
        compose.onNodeWithText("Erinnerung erlauben?").assertDoesNotExist()
        // Weiter leads to the system request for exactly POST_NOTIFICATIONS.
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(compose.activity).lastRequestedPermission.requestedPermissions)
        // After recreation the explanation must not return, because it is shown only once.
        compose.activityRule.scenario.recreate()
        compose.onNode(hasText("Heute") and hasClickAction()).assertExists()
        compose.onNodeWithText("Erinnerung erlauben?").assertDoesNotExist()
    }
}
