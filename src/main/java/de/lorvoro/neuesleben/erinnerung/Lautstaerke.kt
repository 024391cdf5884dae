package de.lorvoro.neuesleben.erinnerung

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.provider.Settings
import de.lorvoro.neuesleben.daten.Container
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * LAUTSTÄRKE-CHECK.
 *
 * Die App spielt ihre Erinnerung über den Wecker-Kanal ab – also mit der
 * WECKER-Lautstärke. Hier wird diese Lautstärke geprüft, bei Bedarf hochgedreht
 * oder ersatzweise die Ton-Einstellungen des Handys geöffnet.
 */
object Lautstaerke {

    enum class Stufe { AUS, LEISE, OK }

    data class Stand(val stufe: Stufe, val prozent: Int)

    fun stand(context: Context): Stand {
        val am = context.getSystemService(AudioManager::class.java)
            ?: return Stand(Stufe.OK, 100)
        /**
         * At least 1, so the percentage and the third test never divide by or compare against
         * zero.
         */
        val max = am.getStreamMaxVolume(AudioManager.STREAM_ALARM).coerceAtLeast(1)
        val aktuell = am.getStreamVolume(AudioManager.STREAM_ALARM).coerceIn(0, max)
        /**
         * Integer division truncates, e.g. 3 of 7 gives 42.
         */
        val prozent = aktuell * 100 / max
        val stufe = when {
            aktuell <= 0 -> Stufe.AUS
            // Integer test for "at most a third" without division. With max 7, volume 2 is LEISE
            // (6 <= 7) and volume 3 is OK (9 > 7).
            aktuell * 3 <= max -> Stufe.LEISE   // bis ein Drittel: leise
            else -> Stufe.OK
        }
        return Stand(stufe, prozent)
    }

    /**
     * Wecker-Lautstärke HOCHDREHEN bis "ordentlich hörbar" (ca. 80 %).
     * Gibt zurück, ob es direkt geklappt hat. Schlägt es fehl, werden stattdessen
     * die Ton-Einstellungen geöffnet.
     */
    fun erhoehen(context: Context): Boolean {
        try {
            // If no AudioManager exists, !! throws and the settings fallback runs.
            val am = context.getSystemService(AudioManager::class.java)!!
            val max = am.getStreamMaxVolume(AudioManager.STREAM_ALARM)
            // Rounds 80 % of the maximum, e.g. max 7 gives 5.6, so 6. If max is 0, coerceIn(1, 0)
            // throws, and the settings fallback opens instead.
            val ziel = (max * 0.8).roundToInt().coerceIn(1, max)
            am.setStreamVolume(AudioManager.STREAM_ALARM, ziel, AudioManager.FLAG_SHOW_UI)
            return true
        } catch (_: Exception) {
            // Fallback: direkt in die Ton-Einstellungen des Systems.
            try {
                context.startActivity(
                    Intent(Settings.ACTION_SOUND_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            } catch (_: Exception) {
            }
            return false
        }
    }

    /** Der ruhige Warn-Satz zum jeweiligen Stand. */
    fun text(s: Stand): String = when (s.stufe) {
        Stufe.AUS -> "Erinnerung aus – die Wecker-Lautstärke des Handys steht auf null."
        Stufe.LEISE -> "Erinnerung leise – die Wecker-Lautstärke steht bei ${s.prozent} %."
        Stufe.OK -> "Wecker-Lautstärke bei ${s.prozent} %."
    }

    /**
     * Protokollzeile-ZUSATZ, je nach gewähltem Alarm-Signal:
     * - Bildschirm gewählt → Hinweis, dass Ton und Vibration aus waren.
     * - Nur Vibration gewählt → Hinweis "nur Vibration".
     * - Sonst → ist die Wecker-Lautstärke auf null oder leise, ein knapper Hinweis;
     *   bei ausreichender Lautstärke kein Zusatz.
     * Beginnt mit ` · ` und wird an die Protokollzeile angehängt.
     */
    fun protokollZusatz(context: Context): String {
        // Must run before einst is read.
        Container.init(context)
        return when (Container.einst.alarmSignal) {
            "bildschirm" -> " · nur Bildschirm (ohne Ton und Vibration)"
            "vibration" -> " · nur Vibration"
            else -> {
                val stand = stand(context)
                when (stand.stufe) {
                    Stufe.AUS -> " · Ton aus (Wecker-Lautstärke 0)"
                    Stufe.LEISE -> " · leise (${stand.prozent} %)"
                    Stufe.OK -> ""
                }
            }
        }
    }
}
