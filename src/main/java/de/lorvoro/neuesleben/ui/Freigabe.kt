/*
 * Turns server JSON into immutable Freigabe records: aus reads one object, taking ISO timestamps
 * as epoch milliseconds and blank text as null, and liste applies aus to each element of an array.
 */
package de.lorvoro.neuesleben.ui

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * Timestamps are epoch milliseconds; only eingeladenAm is non-null, and it holds 0 when the server
 * value is missing or unparseable.
 */
data class Freigabe(
    val id: Long,
    val status: String,
    val statusText: String,
    val name: String,
    val email: String,
    val sichtbar: Int,
    val anzahl: Int,
    val kuenftige: Boolean,
    val messwerte: Boolean,
    val abDatum: String?,
    val eingeladenAm: Long,
    val angenommenAm: Long?,
    val freigegebenAm: Long?,
    val beendetAm: Long?,
    val aufrufe: Int,
    val pdf: Int,
    val zuletztAngesehen: Long?,
) {
    /** Offen heißt: Status eingeladen, angenommen oder aktiv. */
    val offen: Boolean get() = status in setOf("eingeladen", "angenommen", "aktiv")

    /**
     * The two private helpers hold the null rules that aus uses for timestamps and optional text.
     */
    companion object {
        /** ISO-Zeitpunkt → Epoch-Millisekunden. Liefert der Server null oder Murks,
         *  bleibt der Wert `null`. */
        private fun zeit(j: JSONObject, feld: String): Long? =
            if (j.isNull(feld)) null
            else try { Instant.parse(j.getString(feld)).toEpochMilli() } catch (e: Exception) { null }

        /** Leerer Text wird zu null. */
        private fun JSONObject.textOderNull(feld: String): String? =
            if (isNull(feld)) null else optString(feld).ifBlank { null }

        fun aus(j: JSONObject) = Freigabe(
            id = j.getLong("id"),
            status = j.optString("status"),
            statusText = j.optString("status_text"),
            // Ohne Anzeigename gilt die E-Mail-Adresse
            name = j.optString("anzeigename").ifBlank { j.optString("email") },
            email = j.optString("email"),
            sichtbar = j.optInt("sichtbar"),
            anzahl = j.optInt("anzahl_aufgaben"),
            kuenftige = j.optBoolean("kuenftige"),
            messwerte = j.optBoolean("messwerte"),
            abDatum = j.textOderNull("ab_datum"),
            eingeladenAm = zeit(j, "created_at_utc") ?: 0L,
            angenommenAm = zeit(j, "angenommen_at_utc"),
            freigegebenAm = zeit(j, "freigegeben_at_utc"),
            beendetAm = zeit(j, "beendet_at_utc"),
            aufrufe = j.optInt("aufrufe_gesamt"),
            pdf = j.optInt("pdf_gesamt"),
            zuletztAngesehen = zeit(j, "zuletzt_angesehen_utc"),
        )

        // Keeps array order and returns an empty list for an empty array; one element without an
        // id or not a JSON object throws, so the whole list fails.
        fun liste(a: JSONArray): List<Freigabe> =
            (0 until a.length()).map { aus(a.getJSONObject(it)) }
    }
}
