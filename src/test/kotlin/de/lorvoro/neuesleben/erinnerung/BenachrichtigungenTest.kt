/*
 * Checks with Robolectric how Benachrichtigungen builds its notification channels from the chosen
 * alarm tone, and how it reads what the device allows. A single test runs the steps in order, and
 * each step relies on the state the one before it left: channel creation, a change of tone,
 * turning notifications off, lowering a channel's importance, and finally toggling the keyguard
 * and the screen state.
 */
package de.lorvoro.neuesleben.erinnerung

import android.app.KeyguardManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.net.Uri
import android.os.PowerManager
import de.lorvoro.neuesleben.ServerRegel
import de.lorvoro.neuesleben.daten.Container
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The notification channels and what the device allows. */
@RunWith(RobolectricTestRunner::class)
class BenachrichtigungenTest {
    @get:Rule
    val server = ServerRegel()
    /**
     * A getter, so every access reads the context that the rule holds for the running test.
     */
    private val ctx get() = server.context

    @Test
    fun kanaeleJeTonUndGeraetezustand() {
        val nm = ctx.getSystemService(NotificationManager::class.java)!!
        Container.einst.alarmTon = "content://media/internal/audio/media/1"
        Benachrichtigungen.kanaele(ctx)
        // The reminder channel id is read after kanaele and belongs to the current tone. The test
        // keeps it so it can check below that this channel is deleted once the tone changes.
        val erster = Benachrichtigungen.kanalErinnerung(ctx)
        assertEquals(Uri.parse("content://media/internal/audio/media/1"), nm.getNotificationChannel(erster).sound)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel(erster).importance)
        assertNull(nm.getNotificationChannel(Benachrichtigungen.KANAL_STILL).sound)
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, nm.getNotificationChannel(Benachrichtigungen.KANAL_HINWEISE).importance)

        // Another tone: its own channel; the previous tone's channel goes, the full-screen one stays.
        Container.einst.alarmTon = "content://media/internal/audio/media/2"
        Benachrichtigungen.kanaele(ctx)
        assertTrue(shadowOf(nm).isChannelDeleted(erster))
        assertEquals(Uri.parse("content://media/internal/audio/media/2"),
            nm.getNotificationChannel(Benachrichtigungen.kanalErinnerung(ctx)).sound)
        assertFalse(shadowOf(nm).isChannelDeleted(Benachrichtigungen.KANAL_STILL))

        // Under Robolectric's defaults, notifications count as allowed and the channels created
        // above count as important enough. Both checks are then turned false one at a time.
        assertTrue(Benachrichtigungen.erlaubt(ctx) && Benachrichtigungen.kanalWichtigGenug(ctx))
        shadowOf(nm).setNotificationsEnabled(false)
        assertFalse(Benachrichtigungen.erlaubt(ctx))
        // Deleting and recreating replaces KANAL_STILL with an IMPORTANCE_LOW channel, so
        // kanalWichtigGenug must report false from then on.
        nm.deleteNotificationChannel(Benachrichtigungen.KANAL_STILL)
        nm.createNotificationChannel(NotificationChannel(Benachrichtigungen.KANAL_STILL, "still", NotificationManager.IMPORTANCE_LOW))
        assertFalse(Benachrichtigungen.kanalWichtigGenug(ctx))
        assertFalse(Benachrichtigungen.vollbildErlaubt(ctx))   // Robolectric's Android 15 grants no full-screen intents

        assertFalse(Benachrichtigungen.gesperrt(ctx))
        shadowOf(ctx.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        assertTrue(Benachrichtigungen.gesperrt(ctx))
        shadowOf(ctx.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(false)
        // With the keyguard unlocked again, a screen that is not interactive must on its own still
        // count as gesperrt.
        shadowOf(ctx.getSystemService(PowerManager::class.java)).setIsInteractive(false)
        assertTrue(Benachrichtigungen.gesperrt(ctx))
    }
}
