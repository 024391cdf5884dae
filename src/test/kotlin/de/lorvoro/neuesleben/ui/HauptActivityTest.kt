/*
 * Launches HauptActivity as Android would, logs in with an account confirmed before launch, and
 * checks that the five tabs appear.
 */
package de.lorvoro.neuesleben.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import de.lorvoro.neuesleben.ServerRegel
import de.lorvoro.neuesleben.daten.Container
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ServerStandIn

/** The app starts as Android starts it and shows the login screen; a login leads to the five tabs. */
@RunWith(RobolectricTestRunner::class)
class HauptActivityTest {
    /**
     * Registers and confirms anna before the order-1 rule starts the activity, so the login can
     * succeed.
     */
    @get:Rule(order = 0)
    val server = ServerRegel(vorher = {
        Container.api.registrieren("anna@example.org", "geheim123", "Anna Beispiel", "Europe/Berlin")
        ServerStandIn.kontoBestaetigen("anna@example.org")
    })

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<HauptActivity>()

    @Test
    fun startZeigtAnmeldungUndNachDemLoginDieReiter() {
        compose.onNodeWithText("E-Mail-Adresse").assertExists()
        compose.onNodeWithText("Passwort").assertExists()
        compose.onNode(hasSetTextAction() and hasText("E-Mail-Adresse")).performTextInput("anna@example.org")
        compose.onNode(hasSetTextAction() and hasText("Passwort")).performTextInput("geheim123")
        // The second of the Anmelden nodes starts the login; scrolling reaches it if the form runs
        // below the screen.
        compose.onAllNodesWithText("Anmelden")[1].performScrollTo().performClick()
        // Treue appearing within 10 seconds marks the main screen after the server has answered.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Treue").fetchSemanticsNodes().isNotEmpty() }
        for (reiter in listOf("Heute", "Plan", "Verlauf", "Treue", "Mehr"))
            // Taking index 0 avoids a failure when a label matches more than one node.
            compose.onAllNodesWithText(reiter)[0].assertExists()
    }
}
