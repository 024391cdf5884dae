/*
 * Plays the alarm signal through a single object that holds at most one MediaPlayer and one
 * Vibrator at a time. start always calls stop first, then reads the stored signal setting. It
 * builds a player when the setting is "ton" and a vibration waveform unless the setting is
 * "bildschirm". Delayed callbacks capture a counter value (stilleMarke, probeMarke) and act only
 * if no later stop or start has changed that counter. probe reuses start without looping and ends
 * itself after PROBE_MS, while weiter restarts only when laeuft reports nothing running.
 */
package de.lorvoro.neuesleben.erinnerung

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import de.lorvoro.neuesleben.daten.Container

/**
 * Spielt das Alarmsignal (Ton und/oder Vibration) ab, in Schleife oder als
 * einzelne Runde. Ohne Ton-Spieler wird eine einzelne Runde nach ~15 s als
 * beendet gemeldet.
 */
object Alarmklang {
    private var spieler: MediaPlayer? = null
    private var vibrator: Vibrator? = null
    /**
     * Generation counter for the silent end timer; every stop and every silent start increments
     * it, so a timer posted earlier sees a different value and does nothing.
     */
    private var stilleMarke = 0
    private var aktiv = false

    /** Ob ein Ton-Spieler vorhanden ist (sonst nur Vibration bzw. stumm). */
    val spielerVorhanden: Boolean
        get() = spieler != null

    /** Laufen überhaupt Ton **oder** Vibration (für „stehen bleiben“). */
    val laeuft: Boolean
        get() = aktiv && (spieler?.let {
            // A player that throws on isPlaying counts as not playing; with no player at all the
            // elvis yields true, so a vibration-only or silent alarm counts as running for as long
            // as aktiv is set.
            try { it.isPlaying } catch (_: Exception) { false }
        } ?: true)

    /** Effektiv gewählte Weckton-URI (sonst System-Alarm bzw. -Benachrichtigung). */
    fun tonUri(context: Context): Uri {
        Container.init(context)
        // Fallback order is the stored alarmTon string, then the system alarm default, then the
        // notification default.
        return Container.einst.alarmTon?.let { Uri.parse(it) }
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
    }

    /**
     * Startet Signalform(en). amEnde wird ohne Schleife nach ~15 s (Stumm-Variante)
     * bzw. nach Ende des Tons gerufen – der Aufrufer entscheidet dann (weiter?).
     */
    fun start(context: Context, schleife: Boolean, amEnde: (() -> Unit)? = null) {
        probeAktiv = false // echter Ton übernimmt – Hardware-Test abbrechen
        // Stopping first releases the previous player and vibrator and invalidates pending silent
        // timers, so two starts never overlap.
        stop()
        Container.init(context)
        val signal = Container.einst.alarmSignal
        aktiv = true
        if (signal == "ton") {
            // If the chosen tone fails, abspielen returns null and the system alarm tone is tried;
            // if both fail, spieler stays null and the silent timer below reports the end instead.
            spieler = abspielen(context, tonUri(context), schleife, amEnde)
                ?: abspielen(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
                    schleife, amEnde)
        }
        if (signal != "bildschirm") {
            vibrator = if (Build.VERSION.SDK_INT >= 31) {
                context.getSystemService(VibratorManager::class.java)!!.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                context.getSystemService(Vibrator::class.java)
            }
            // Timings alternate off and on in milliseconds: no delay, three 700 ms pulses
            // separated by 400 ms pauses, then 1200 ms off; repeat index 0 loops the whole
            // pattern, -1 plays it once.
            val muster = longArrayOf(0, 700, 400, 700, 400, 700, 1200)
            try {
                vibrator?.vibrate(VibrationEffect.createWaveform(muster, if (schleife) 0 else -1))
            } catch (_: Exception) {}
        }
        // Ohne Ton-Spieler gäbe es kein Ende-Ereignis – deshalb nach
        // STILL_RUNDE_MS selbst amEnde melden.
        if (spieler == null && !schleife && amEnde != null) {
            // Example: if stilleMarke is 3, this timer captures 4; a stop or new start within the
            // 15 s raises it to 5 and the callback skips amEnde. The round is over, so laeuft
            // turns false and weiter can start it again.
            val marke = ++stilleMarke
            haupt.postDelayed({
                if (aktiv && marke == stilleMarke) { aktiv = false; amEnde() }
            }, STILL_RUNDE_MS)
        }
    }

    private fun abspielen(
        context: Context, uri: Uri?, schleife: Boolean, amEnde: (() -> Unit)?
    ): MediaPlayer? {
        if (uri == null) return null
        val neuer = MediaPlayer()
        return try {
            neuer.apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
                // Holds a partial wake lock while playing so the CPU keeps running with the screen
                // off.
                setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK)
                setDataSource(context, uri)
                isLooping = schleife
                // Completion only fires for non-looping playback, so the listener is attached only
                // in that case.
                if (!schleife && amEnde != null) setOnCompletionListener { amEnde() }
                // prepare is synchronous and blocks until the source is ready; a failure here or
                // in setDataSource falls into the catch, which releases the player and yields null.
                prepare()
                start()
            }
        } catch (_: Exception) { neuer.release(); null }
    }

    /** „Weiter“: Alarm neu starten, falls nichts mehr läuft. */
    fun weiter(context: Context, schleife: Boolean) {
        if (!laeuft) start(context, schleife)
    }

    fun stop() {
        aktiv = false
        stilleMarke++ // anhängige „Ende“-Stille-Ticks verfallen
        try {
            // stop and release may throw on a player in a bad state; errors are swallowed so the
            // vibrator is still cancelled and both fields are cleared.
            spieler?.stop()
            spieler?.release()
        } catch (_: Exception) {}
        spieler = null
        try { vibrator?.cancel() } catch (_: Exception) {}
        vibrator = null
    }

    private const val STILL_RUNDE_MS = 15_000L
    private const val PROBE_MS = 6_000L
    private val haupt = Handler(Looper.getMainLooper())
    private var probeMarke = 0
    private var probeAktiv = false

    /**
     * Hardware-Test: startet Ton/Vibration unabhängig von einem echten Alarm,
     * **ohne** Weiter-Ringen, und stoppt sich nach wenigen Sekunden von selbst.
     */
    fun probe(context: Context) {
        start(context, schleife = false)
        // Set after start because start clears probeAktiv; a real alarm started during the probe
        // clears it again, so the timer below will not stop that alarm.
        probeAktiv = true
        // When probe is triggered repeatedly, only the timer from the latest call stops the
        // signal.
        val marke = ++probeMarke
        Handler(Looper.getMainLooper()).postDelayed({
            if (probeAktiv && marke == probeMarke) stop()
        }, PROBE_MS)
    }
}
