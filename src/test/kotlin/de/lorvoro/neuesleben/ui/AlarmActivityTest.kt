/*
 * Rings the reminder service by hand and opens AlarmActivity as the full-screen intent would, then
 * checks the screen against occurrences stored through speichern. One test locks the keyguard so
 * the name stays hidden until asked for. It then acknowledges the first occurrence and records a
 * weight for the next until the activity finishes. The other test covers the test alarm and an
 * occurrence that is already done. Alarmklang.laeuft tells whether the sound is on.
 */
package de.lorvoro.neuesleben.ui

import android.app.Application
import android.app.KeyguardManager
import android.content.Intent
import android.media.AudioManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import de.lorvoro.neuesleben.ServerRegel
import de.lorvoro.neuesleben.daten.Container
import de.lorvoro.neuesleben.erinnerung.Alarmklang
import de.lorvoro.neuesleben.erinnerung.ErinnerungsDienst
import de.lorvoro.neuesleben.erinnerung.faelligkeit
import de.lorvoro.neuesleben.erinnerung.speichern
import de.lorvoro.neuesleben.erinnerung.warte
import de.lorvoro.neuesleben.erinnerung.zeile
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The full-screen alarm screen. */
@RunWith(RobolectricTestRunner::class)
class AlarmActivityTest {
    @get:Rule(order = 0)
    val server = ServerRegel()

    /**
     * Launches no activity: each test starts AlarmActivity itself with the extras it needs.
     */
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()
    private val ctx get() = server.context

    /** Opens the screen as the full-screen intent does; gives the activity to watch for finish(). */
    private fun oeffnen(id: Long, test: Boolean = false): AlarmActivity {
        // ActivityScenario.onActivity runs the block before it returns, so a is set by the time it
        // is handed back.
        lateinit var a: AlarmActivity
        ActivityScenario.launch<AlarmActivity>(Intent(ctx, AlarmActivity::class.java)
            .putExtra("occurrence_id", id).putExtra("test", test)).onActivity { a = it }
        return a
    }

    private fun warteAuf(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /** The service rings for [id], as after an alarm. */
    private fun klingeln(id: Long, test: Boolean = false) {
        ErinnerungsDienst.starten(ctx, id, test, 1)
        // Robolectric only records the started service; building it from the recorded intent and
        // calling create and startCommand actually runs it.
        Robolectric.buildService(ErinnerungsDienst::class.java, shadowOf(ctx as Application).nextStartedService)
            .create().startCommand(0, 1)
        // Precondition for each caller: the sound is running before the screen opens.
        assertTrue(Alarmklang.laeuft)
    }

    @Test
    fun gesperrtVerdecktQuittiertUndGehtZurNaechstenMeldung() {
        val jetzt = System.currentTimeMillis()
        // Due two minutes ago and reported one minute ago; the weight occurrence on the next line
        // was reported later, 30 seconds ago.
        val erste = faelligkeit(7, "Ibuprofen", jetzt - 120_000, gemeldet = jetzt - 60_000)
        speichern(erste, faelligkeit(8, "Gewicht", jetzt - 60_000, typ = "weight", schieben = false,
            gemeldet = jetzt - 30_000, privat = "name_on_lockscreen"))
        // The locked keyguard keeps the medication name hidden until Name anzeigen is tapped.
        shadowOf(ctx.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        val audio = ctx.getSystemService(AudioManager::class.java)!!
        // Zero alarm volume makes the screen offer Lautstärke erhöhen, which must then raise the
        // volume above 0.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 0, 0)
        klingeln(7)
        val szene = oeffnen(7)

        warteAuf("Name anzeigen")
        compose.onNodeWithText("JETZT FÄLLIG · ${erste.localTime}").assertExists()
        compose.onNodeWithText("geplant für ${erste.localTime} Uhr").assertExists()
        assertTrue(compose.onAllNodesWithText("Ibuprofen").fetchSemanticsNodes().isEmpty())
        compose.onNodeWithText("Name anzeigen").performClick()
        compose.onNodeWithText("Ibuprofen").assertExists()
        compose.onNodeWithText("Eine Tablette · geplant für ${erste.localTime} Uhr").assertExists()
        // 10 Min is offered here but must be gone for occurrence 8, which was created with
        // schieben = false.
        compose.onNodeWithText("10 Min").assertExists()

        compose.onNodeWithText("Lautstärke erhöhen").performClick()
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_ALARM) > 0)

        // Acknowledging stops the sound, stores TAKEN_SELF for 7 and moves the screen on to
        // occurrence 8.
        compose.onNodeWithText("Eingenommen").performClick()
        warteAuf("Gewicht")           // the next reported occurrence; its name may show on the lock screen
        assertFalse(Alarmklang.laeuft)
        assertEquals("TAKEN_SELF", zeile(7).status)
        assertTrue(compose.onAllNodesWithText("10 Min").fetchSemanticsNodes().isEmpty())

        compose.onNodeWithText("Messwert").performClick()
        // German decimal comma: 72,5 is expected to be stored as the value 72.5 in the action's
        // payload.
        compose.onNode(hasSetTextAction() and hasText("Gewicht (kg)")).performTextInput("72,5")
        compose.onNodeWithText("Speichern").performClick()
        // With no further occurrence left, saving is expected to finish the activity.
        warte { szene.isFinishing }
        assertEquals("COMPLETED", zeile(8).status)
        assertEquals("72.5", runBlocking { Container.db.aktionen().alle() }.single { it.occurrenceId == 8L }
            .payloadJson!!.let { org.json.JSONObject(it).get("value").toString() })
    }

    @Test
    fun testmodusUndBereitsErledigt() {
        // Test mode with id -1, so no stored occurrence is involved.
        klingeln(-1, test = true)
        val test = oeffnen(-1, test = true)
        warteAuf("TESTALARM")
        compose.onNodeWithText("Verstanden").performClick()
        compose.waitUntil(10_000) { test.isFinishing }
        assertFalse(Alarmklang.laeuft)

        // Already TAKEN_SELF before the screen opens, so the screen shows the done message instead
        // of actions.
        speichern(faelligkeit(9, "Ibuprofen", System.currentTimeMillis(), status = "TAKEN_SELF"))
        val erledigt = oeffnen(9)
        warteAuf("Diese Erinnerung ist bereits erledigt.")
        compose.onNodeWithText("Schließen").performClick()
        compose.waitUntil(10_000) { erledigt.isFinishing }
    }
}
