/*
 * Turns the form's string states into one JSONObject: blood pressure yields integer systolic and
 * diastolic plus optional pulse, while any other typ yields a value with the current unit. Every
 * object starts with the note, and a null result from MesswertZahlWandler marks an input as
 * unusable.
 */
package de.lorvoro.neuesleben.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Builds the measurement JSON and passes it to onSpeichern. On input that MesswertZahlWandler rejects, it
 * sets fehler and returns, so onSpeichern is never called.
 */
class MesswertSpeichernAction(
    private val typ: String,
    private val onSpeichern: (JSONObject) -> Unit,
    private val notiz: MutableState<String>,
    private val wert: MutableState<String>,
    private val zweiterWert: MutableState<String>,
    private val fehler: MutableState<String>,
    private val puls: MutableState<String>,
    private val unit: MutableState<String>
) : () -> Unit {

    override fun invoke() {
        val json = JSONObject().put("note", notiz.value)
        // Only the exact string "blood_pressure" takes this branch; any other typ is saved as a
        // single value.
        if (typ == "blood_pressure") {
            val sys = MesswertZahlWandler.invoke(wert.value)
            val dia = MesswertZahlWandler.invoke(zweiterWert.value)
            if (sys != null && dia != null) {
                // If the converter yields a fractional number, toInt() drops the fraction, so
                // 120.7 becomes 120.
                json.put("systolic", sys.toInt())
                json.put("diastolic", dia.toInt())
                // Pulse is optional: a rejected pulse only omits the key, it never blocks saving.
                val pulse = MesswertZahlWandler.invoke(puls.value)
                if (pulse != null) {
                    json.put("pulse", pulse.toInt())
                }
            } else {
                fehler.value = "Bitte beide Werte eingeben."
                return
            }
        } else {
            val value = MesswertZahlWandler.invoke(wert.value)
            if (value != null) {
                // The value is stored unconverted, and unit is copied as is.
                json.put("value", value)
                json.put("unit", unit.value)
            } else {
                fehler.value = "Bitte einen Wert eingeben."
                return
            }
        }
        onSpeichern.invoke(json)
    }
}
