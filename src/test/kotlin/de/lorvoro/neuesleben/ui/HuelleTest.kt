/*
 * Checks the shell of HauptActivity under Robolectric: switching the bottom tabs, the jump from a
 * notice on the Heute tab to the doctors screen, a sync rejection shown as a snackbar, and the
 * light and dark theme together with the status bar icons. Before the activity starts, the server
 * rule signs in, invites a practice, lets ServerStandIn accept the invitation and syncs, so the
 * Heute tab has an acceptance notice to show. The theme test reads rendered pixels, so it runs
 * with native graphics.
 */
package de.lorvoro.neuesleben.ui

import android.graphics.Color
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.core.view.WindowCompat
import de.lorvoro.neuesleben.ServerRegel
import de.lorvoro.neuesleben.daten.Container
import de.lorvoro.neuesleben.netz.Sync
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.ServerStandIn

/** The app shell (tabs, jump to the doctors, snackbar, theme). */
@RunWith(RobolectricTestRunner::class)
class HuelleTest {
    @get:Rule(order = 0)
    val server = ServerRegel(angemeldet = true, vorher = { ctx ->
        Container.api.arztEinladen(JSONObject().put("email", "praxis@example.org").put("name", "Dr. Muster")
            .put("einwilligung", true))
        ServerStandIn.einladungAnnehmen("praxis@example.org")
        Sync.ausfuehren(ctx)
    })

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<HauptActivity>()

    /**
     * Requires a click action as well as the title, so a non-clickable text that equals a tab
     * title is not matched.
     */
    private fun reiter(titel: String) = compose.onNode(hasText(titel) and hasClickAction()).performClick()

    @Test
    fun reiterWechselnSprungZuDenAerztenUndMeldungAlsSnackbar() {
        // Each tab is recognised by one text it shows; the loop ends on Mehr, whose marker is then
        // checked to be gone.
        for ((titel, merkmal) in listOf("Plan" to "Pausiert", "Verlauf" to "LETZTE 5 TAGE",
                "Treue" to "Pünktlichkeit", "Mehr" to "Erscheinungsbild")) {
            reiter(titel)
            compose.onNodeWithText(merkmal).assertExists()
        }
        reiter("Heute")
        // Back on Heute, the content of the Mehr tab is no longer in the tree.
        compose.onNodeWithText("Erscheinungsbild").assertDoesNotExist()
        // The notice lies below the fold, so the list is scrolled to its button first.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Jetzt prüfen"))
        compose.onNodeWithText("Eine Praxis hat Ihre Einladung angenommen").assertExists()
        compose.onNodeWithText("Jetzt prüfen").performClick()
        compose.onNodeWithText("Ärztinnen und Ärzte").assertExists()
        // A rejection reported by the background sync reaches the view model and shows as a snackbar.
        Sync.abgelehnt.value = "Das Zurücknehmen war nicht mehr möglich."
        compose.onNodeWithText("Das Zurücknehmen war nicht mehr möglich.").assertExists()
        // The view model consumes the message: once it is shown, Sync.abgelehnt is reset to null,
        // so it is shown only once.
        assertEquals(null, Sync.abgelehnt.value)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun hellUndDunkelMitDenSymbolenDerStatusleiste() {
        val fenster = compose.activity.window
        fun helleLeiste() = compose.waitForIdle().let { _ -> WindowCompat.getInsetsController(fenster, fenster.decorView).isAppearanceLightStatusBars }
        // Samples the pixel two in from the top right corner of the root, where the test expects
        // the theme's background colour.
        fun hintergrund() = compose.onRoot().captureToImage().asAndroidBitmap().let { it.getPixel(it.width - 2, 2) }
        assertEquals(true, helleLeiste())
        assertEquals(Color.parseColor("#F7F1E8"), hintergrund())
        reiter("Mehr")
        compose.onNodeWithText("Dunkel").performScrollTo().performClick()
        // Choosing Dunkel flips ThemaModus.dunkel at once and switches the status bar to light
        // icons.
        assertEquals(true, ThemaModus.dunkel.value)
        assertEquals(false, helleLeiste())
        assertEquals(Color.parseColor("#101413"), hintergrund())
        compose.onNodeWithText("Hell").performScrollTo().performClick()
        assertEquals(true, helleLeiste())
        // Choosing Hell is also stored in the settings, not only in the current mode.
        assertEquals(false, Container.einst.dunkel)
    }
}
