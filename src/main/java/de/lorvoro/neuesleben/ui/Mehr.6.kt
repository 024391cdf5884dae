package de.lorvoro.neuesleben.ui

import android.content.Context
import android.media.RingtoneManager
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import de.lorvoro.neuesleben.daten.KontaktE
import de.lorvoro.neuesleben.erinnerung.Lautstaerke
import java.time.ZoneId

/**
 * Any value other than "vibration" or "bildschirm", including an unknown or empty one, counts as
 * sound plus vibration, as in signalErklaerung and signalDetail.
 */
fun signalName(s: String) = when (s) {
    "vibration" -> "Nur Vibration"
    "bildschirm" -> "Nur Bildschirm"
    else -> "Ton und Vibration"
}

private fun signalErklaerung(s: String) = when (s) {
    "vibration" -> "Kein Ton. Das Handy vibriert, der Bildschirm geht an."
    "bildschirm" -> "Kein Ton, keine Vibration. Nur der Bildschirm geht an."
    else -> "Weckerton in der eingestellten Lautstärke, dazu Vibration."
}

/**
 * tonText appears only for the sound setting.
 */
fun signalDetail(signal: String, tonText: String) = when (signal) {
    "vibration" -> "Nur Vibration · kein Ton"
    "bildschirm" -> "Nur Bildschirm · kein Ton, keine Vibration"
    else -> "$tonText · mit Vibration"
}

/** Titel des gewählten Tons; ohne Uri der Standard-Alarmton, bei Fehlern ein fester Name. */
fun tonName(ctx: Context, uri: String?): String = try {
    val u = uri?.let { Uri.parse(it) } ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
    // getRingtone returns null for a Uri it cannot resolve, and any exception here is caught, so
    // both cases end in the fixed fallback name.
    RingtoneManager.getRingtone(ctx, u)?.getTitle(ctx)
} catch (e: Exception) {
    null
} ?: "Standard-Alarm"

/**
 * Unknown permission keys are shown as the raw key.
 */
internal fun rechtText(p: String) = when (p) {
    "measurement.record" -> "Messwerte erfassen"
    "alerts.receive" -> "Benachrichtigungen"
    "case.accept" -> "„Ich kümmere mich“"
    "intake.record" -> "Einnahme bestätigen"
    "plan.read" -> "Plan sehen"
    "plan.write" -> "Plan ändern"
    "history.read" -> "Verlauf sehen"
    else -> p
}

private fun readKontakte(s: State<List<KontaktE>>) = s.value

private fun readInt(s: State<Int>) = s.value

private fun readLong(s: State<Long>) = s.value

private fun readText(s: State<String>) = s.value

private fun readFlag(s: State<Boolean>) = s.value

private fun readZone(s: State<ZoneId>) = s.value

internal fun updateStand(s: MutableState<Lautstaerke.Stand>, v: Lautstaerke.Stand) {
    s.value = v
}

internal fun updateText(s: MutableState<String>, v: String) {
    s.value = v
}

private fun updateNames(s: MutableState<List<String>>, v: List<String>) {
    s.value = v
}

private fun readOtherFlag(s: State<Boolean>) = s.value
