/*
 * Drives Lautstaerke and Alarmklang against Robolectric's audio, vibrator and media player shadows
 * in one ordered test. First the alarm stream volume is set directly, read back as a Stand and
 * raised. Then it is made unsettable, so erhoehen falls back to opening the sound settings. The
 * sample and the start/weiter rounds are timed by advancing the main looper's clock.
 */
package de.lorvoro.neuesleben.erinnerung

import android.app.Application
import android.media.AudioManager
import android.os.VibratorManager
import android.provider.Settings
import de.lorvoro.neuesleben.ServerRegel
import de.lorvoro.neuesleben.daten.Container
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer

/** The alarm volume and the sample of the chosen signal. */
@RunWith(RobolectricTestRunner::class)
class LautstaerkeTest {
    @get:Rule
    val server = ServerRegel()
    private val ctx get() = server.context

    @Test
    fun lautstaerkeStandErhoehenUndProbe() {
        val audio = ctx.getSystemService(AudioManager::class.java)!!
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM)
        // Volume 0 must give Stufe.AUS with the value 0. The next step shows that volume 1 already
        // counts as LEISE.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 0, 0)
        assertEquals(Lautstaerke.Stand(Lautstaerke.Stufe.AUS, 0), Lautstaerke.stand(ctx))
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0)
        assertEquals(Lautstaerke.Stufe.LEISE, Lautstaerke.stand(ctx).stufe)
        assertTrue(Lautstaerke.erhoehen(ctx))
        // erhoehen sets the alarm stream to 80 percent of its maximum, rounded. With a maximum of
        // 7, for example, 5.6 rounds to 6, which then counts as Stufe.OK.
        assertEquals(Math.round(max * 0.8).toInt(), audio.getStreamVolume(AudioManager.STREAM_ALARM))
        assertEquals(Lautstaerke.Stufe.OK, Lautstaerke.stand(ctx).stufe)
        // Where the volume cannot be set, the sound settings open instead.
        shadowOf(audio).setStreamMaxVolume(0)
        assertFalse(Lautstaerke.erhoehen(ctx))
        assertEquals(Settings.ACTION_SOUND_SETTINGS, shadowOf(ctx as Application).nextStartedActivity.action)

        // The sample: the chosen tone with vibration, once, ending by itself; vibration alone.
        val vibrator = shadowOf(ctx.getSystemService(VibratorManager::class.java)!!.defaultVibrator)
        // Every MediaPlayer source now reports a 60 s duration and no preparation delay. Since the
        // sample has stopped after 6 s, it is Alarmklang that ends it, not the end of the media.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        Alarmklang.probe(ctx)
        assertTrue(Alarmklang.laeuft && Alarmklang.spielerVorhanden && vibrator.isVibrating)
        // A repeat index of -1 means the vibration pattern plays once and does not repeat.
        assertEquals(-1, vibrator.repeat)
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS)
        assertFalse(Alarmklang.laeuft)
        Container.einst.alarmSignal = "vibration"
        Alarmklang.probe(ctx)
        assertTrue(Alarmklang.laeuft && !Alarmklang.spielerVorhanden && vibrator.isVibrating)
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS)
        assertFalse(Alarmklang.laeuft)
        // A round of vibration alone reports its end after 15 s; "weiter" then rings again.
        var ende = false
        // With the signal still set to vibration, this is a round that does not loop. After 15 s
        // of looper time it must have stopped and called the callback.
        Alarmklang.start(ctx, schleife = false) { ende = true }
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS)
        assertTrue(ende && !Alarmklang.laeuft)
        Alarmklang.weiter(ctx, schleife = false)
        assertTrue(Alarmklang.laeuft && vibrator.isVibrating)
        // Ends the round that weiter started, so the test leaves nothing ringing.
        Alarmklang.stop()
    }
}
