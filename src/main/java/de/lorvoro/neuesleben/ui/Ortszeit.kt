package de.lorvoro.neuesleben.ui

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Reisemodus: zeigt zu Zeiten in der Klinik-Zeitzone die Ortszeit des Geräts an,
 * sobald beide Zonen voneinander abweichen. Zu Hause entfallen die Doppelzeiten.
 */
object Ortszeit {

    /** Aktuelle Ortszeitzone des Geräts. */
    val zone = MutableStateFlow(ZoneId.systemDefault())

    /**
     * Formatters are immutable and thread-safe, so one shared instance serves every call.
     */
    private val fmtZeit = DateTimeFormatter.ofPattern("HH:mm")
    /**
     * The German locale is fixed, so names stay German whatever the device language, e.g. "Montag,
     * 3. März".
     */
    private val fmtLang = DateTimeFormatter.ofPattern("EEEE, d. MMMM", Locale.GERMAN)

    /**
     * Setzt die Zone auf die angegebene Zonen-ID oder, wenn sie fehlt oder
     * ungültig ist, auf die Systemzone.
     */
    fun auffrischen(id: String? = null) {
        // A missing id and an invalid id both fall back to the system zone.
        zone.value = id?.let(::zoneVon) ?: ZoneId.systemDefault()
    }

    /**
     * ZoneId.of throws on malformed or unknown ids; callers get null instead.
     */
    private fun zoneVon(id: String): ZoneId? = try {
        ZoneId.of(id)
    } catch (e: Exception) {
        null
    }

    /**
     * Ortszeit zu einem Zeitpunkt, oder null, wenn sie mit der Klinikzeit
     * übereinstimmt; bei anderem Tag mit Wochentag davor.
     */
    fun zeit(millis: Long, heim: String, ort: ZoneId = ZoneId.systemDefault()): String? {
        // Zero or negative times count as unset and show nothing.
        if (millis <= 0) return null
        val klinik = zoneVon(heim) ?: return null
        val t = Instant.ofEpochMilli(millis)
        // Offsets are compared at this instant rather than zone ids, so Europe/Berlin and
        // Europe/Paris show nothing.
        if (klinik.rules.getOffset(t) == ort.rules.getOffset(t)) return null
        val lokal = t.atZone(ort)
        // 23:30 in Berlin (UTC+1) is 07:30 the next day in Tokyo (UTC+9), so the weekday is
        // prefixed.
        val datumNoetig = lokal.toLocalDate() != t.atZone(klinik).toLocalDate()
        return (if (datumNoetig) "${Texte.wochentag(lokal.toLocalDate())} " else "") +
            lokal.format(fmtZeit)
    }

    /** Ortszeit mit „hier" davor, z. B. „hier 06:30". */
    fun text(millis: Long, heim: String, ort: ZoneId = ZoneId.systemDefault()): String? =
        zeit(millis, heim, ort)?.let { "hier $it" }

    /** Ortszeit als Anhang mit Trennpunkt, sonst leer. */
    fun anhang(millis: Long, heim: String, ort: ZoneId = ZoneId.systemDefault()): String =
        text(millis, heim, ort)?.let { " · $it" } ?: ""

    /** Ortszeit in Klammern, sonst leer. */
    fun klammer(millis: Long, heim: String, ort: ZoneId = ZoneId.systemDefault()): String =
        text(millis, heim, ort)?.let { " ($it)" } ?: ""

    /**
     * Ortszeit zu einer Planzeit wie „18:30" in der Klinik-Zeitzone; ohne
     * Datum gilt der heutige Tag in der Klinik-Zeitzone.
     */
    fun plan(
        hhmm: String,
        heim: String,
        ort: ZoneId = ZoneId.systemDefault(),
        datum: LocalDate? = null
    ): String? {
        val klinik = zoneVon(heim) ?: return null
        val uhr = try {
            // take(5) drops seconds, so "18:30:00" reads as 18:30; unparsable text gives null.
            LocalTime.parse(hhmm.take(5))
        } catch (e: Exception) {
            return null
        }
        // Without a date, today is taken in the clinic zone, not on the device.
        val millis = ZonedDateTime.of(datum ?: LocalDate.now(klinik), uhr, klinik)
            .toInstant().toEpochMilli()
        return text(millis, heim, ort)
    }

    /** Heutiges Datum am Ort, nur wenn es vom Datum in der Klinik-Zeitzone abweicht. */
    fun datum(
        heim: String,
        ort: ZoneId = ZoneId.systemDefault(),
        jetzt: Long = System.currentTimeMillis()
    ): String? {
        val klinik = zoneVon(heim) ?: return null
        val t = Instant.ofEpochMilli(jetzt)
        val lokal = t.atZone(ort).toLocalDate()
        // Equal dates in both zones mean no extra line is shown.
        if (lokal == t.atZone(klinik).toLocalDate()) return null
        return "hier ${lokal.format(fmtLang)}"
    }
}
