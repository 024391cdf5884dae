/*
 * Drives the update offer through HauptActivity against ServerStandIn, which offers version 37
 * with a 3 MB package. The first test dismisses the offer and asks again from Mehr. It then
 * downloads while holding ServerStandIn's lock, which catches the progress state, and checks the
 * installer intent and the cached file. The second test swaps the package after the offer so its
 * checksum fails, then checks that returning to the foreground brings no new offer.
 */
package de.lorvoro.neuesleben.ui

import android.content.Intent
import androidx.lifecycle.Lifecycle
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import de.lorvoro.neuesleben.Aktualisierung
import de.lorvoro.neuesleben.ServerRegel
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.ServerStandIn

/** The update offered on start, loaded, checked and handed to the installer. */
@RunWith(RobolectricTestRunner::class)
class AktualisierungTest {
    /**
     * 3 * 1024 * 1024 bytes with varying content: the offer is expected to read (3 MB), and the
     * cached file is later compared byte for byte against this array.
     */
    private val apk = ByteArray(3 * 1024 * 1024) { (it % 251).toByte() }

    /**
     * Outer rule: its setup resets the check spacing and publishes the offer before the order-1
     * rule launches HauptActivity, so the offer is there when the app starts.
     */
    @get:Rule(order = 0)
    val server = ServerRegel(angemeldet = true, vorher = {
        // The 10-minute spacing lives in a static: a check of an earlier test must not count.
        Aktualisierung::class.java.getDeclaredField("letztePruefung").apply { isAccessible = true }.setLong(null, 0L)
        ServerStandIn.fassungAnbieten(37, "0.37", apk)
    })

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<HauptActivity>()

    /**
     * Matches a substring; waitUntil fails the test if the text has not appeared within 10
     * seconds.
     */
    private fun warteAuf(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun angebotSpaeterDannLadenPruefenUndInstallieren() {
        warteAuf("Neue Version 0.37")
        compose.onNodeWithText("(3 MB)", substring = true).assertExists()
        compose.onNodeWithText("Später").performClick()
        compose.onNodeWithText("Neue Version 0.37").assertDoesNotExist()
        // Mehr's "Nach Updates suchen" asks again at once.
        compose.onNode(hasText("Mehr") and hasClickAction()).performClick()
        compose.onNodeWithText("Nach Updates suchen").performScrollTo().performClick()
        warteAuf("Neue Version 0.37")
        val app = compose.activity.application
        // The click and both assertions run inside the lock, so the progress screen is still at 0
        // % when checked; the download goes on after the block.
        synchronized(ServerStandIn) {   // the stand-in sends the package only when the test lets go
            compose.onNodeWithText("Jetzt laden").performClick()
            compose.onNodeWithText("Version 0.37 wird geladen …").assertExists()
            compose.onNodeWithText("0 %").assertExists()
        }
        // peek does not consume the intent, so nextStartedActivity on the next line still returns
        // it.
        compose.waitUntil(10_000) { shadowOf(app).peekNextStartedActivity() != null }
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The package goes to the installer as a content URI from the app's own provider with read
        // permission granted, not as a file path.
        assertEquals("de.lorvoro.neuesleben.dateien", intent.data!!.authority)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals("/fassungen/neuesleben.apk", intent.data!!.path)
        // The provider path /fassungen/neuesleben.apk maps to cacheDir/fassungen/neuesleben.apk,
        // which must hold exactly the offered bytes.
        assertArrayEquals(apk, java.io.File(app.cacheDir, "fassungen/neuesleben.apk").readBytes())
        compose.onNodeWithText("wird geladen", substring = true).assertDoesNotExist()
        // Once 0.37 is installed, its offer is no longer new.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
            .apply { versionName = "0.37"; longVersionCode = 37 }
        // A second manual check seconds after the first is expected to be answered, so the
        // ten-minute spacing does not hold manual checks back.
        compose.onNodeWithText("Nach Updates suchen").performScrollTo().performClick()
        warteAuf("Sie haben die neueste Version (0.37).")
        compose.onNodeWithText("Neue Version 0.37").assertDoesNotExist()
    }

    @Test
    fun falschePruefsummeUndHoechstensAlleZehnMinuten() {
        warteAuf("Neue Version 0.37")
        // The package changes on the server after the offer: its checksum no longer matches.
        ServerStandIn.fassungAnbieten(37, "0.37", ByteArray(1000))
        compose.onNodeWithText("Jetzt laden").performClick()
        warteAuf("Aktualisierung fehlgeschlagen")
        compose.onNodeWithText("Prüfsumme stimmt nicht", substring = true).assertExists()
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("Aktualisierung fehlgeschlagen").assertDoesNotExist()
        // Back in the foreground within 10 minutes: no new check, no offer.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        // Absence cannot be waited for, so a fixed second gives any check that did start time to
        // show its offer before the assertion.
        Thread.sleep(1_000)
        compose.waitForIdle()
        compose.onNodeWithText("Neue Version 0.37").assertDoesNotExist()
    }
}
