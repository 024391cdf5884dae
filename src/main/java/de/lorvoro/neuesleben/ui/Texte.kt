/*
 * Maps the app's technical status and task-type codes to German display text, and formats
 * epoch-millisecond timestamps and ISO dates for a time zone given as an ID string. The status
 * checks sort codes into open, due and confirmed groups. statusVon and bestaetigtText combine a
 * status label with formatted times for one FaelligkeitE. The only shared state is a set of
 * immutable formatters and the weekday abbreviations, so calls can come in any order.
 */
package de.lorvoro.neuesleben.ui

import de.lorvoro.neuesleben.daten.FaelligkeitE
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Zentrale deutsche UI-Texte und rein darstellende Hilfen. */
object Texte {

    /** Beschriftung des Knopfs für eine neue Aufgabe im Plan. */
    const val Hinzufuegen = "Hinzufügen"

    /**
     * Indexed by ISO weekday minus one, so Monday (1) is index 0 and Sunday (7) is index 6;
     * wochentag and rhythmus both rely on this order.
     */
    private val wochentage = listOf("Mo", "Di", "Mi", "Do", "Fr", "Sa", "So")
    private val fmtZeit = DateTimeFormatter.ofPattern("HH:mm")
    private val fmtDatum = DateTimeFormatter.ofPattern("dd.MM.yyyy")
    private val fmtDatumZeit = DateTimeFormatter.ofPattern("dd.MM. HH:mm")
    /**
     * Only this formatter has an explicit German locale, because it prints full weekday and month
     * names; the other formatters are purely numeric.
     */
    private val fmtLang = DateTimeFormatter.ofPattern("EEEE, d. MMMM", Locale.GERMAN)

    /** Technischer Status → deutscher Anzeigetext, ggf. mit Stern. */
    fun statusVon(f: FaelligkeitE): String {
        val stern = if (treuStern(f)) "★ " else ""
        return stern + status(f.status)
    }

    /** „bestätigt HH:mm", ggf. mit Ortszeit und „verspätet"; null falls unbestätigt. */
    fun bestaetigtText(f: FaelligkeitE, zone: String, ort: ZoneId): String? {
        val ts = f.confirmedAt ?: return null
        // The prefix depends only on SKIPPED; every other status that has a timestamp reads as
        // confirmed.
        val praefix = if (f.status == "SKIPPED") "ausgelassen " else "bestätigt "
        val zeit = zeit(ts, zone)
        // Spaces in the local-time text become non-breaking spaces so the text is not split across
        // lines; without local-time text this part stays empty.
        val orts = Ortszeit.text(ts, zone, ort)?.let { " · " + it.replace(' ', '\u00A0') } ?: ""
        val spaet = if (verspaetet(f)) " · verspätet" else ""
        return praefix + zeit + orts + spaet
    }

    /**
     * TAKEN_SELF and TAKEN_CAREGIVER share one label, and unknown codes are returned unchanged.
     */
    fun status(s: String): String = when (s) {
        "SCHEDULED" -> "demnächst"
        "DUE" -> "jetzt fällig"
        "OVERDUE" -> "überfällig"
        "TAKEN_SELF" -> "eingenommen"
        "TAKEN_CAREGIVER" -> "eingenommen"
        "SKIPPED" -> "ausgelassen"
        "CANCELLED" -> "entfallen"
        "SNOOZED_ONCE" -> "verschoben"
        "ESCALATING" -> "überfällig · Benachrichtigung läuft"
        "ASSISTANCE_ACCEPTED" -> "wird übernommen"
        "COMPLETED" -> "erledigt"
        "UNRESOLVED" -> "nicht bestätigt"
        else -> s
    }

    /** Offene Status. */
    fun offen(s: String) =
        s in setOf("SCHEDULED", "DUE", "SNOOZED_ONCE", "OVERDUE", "ESCALATING", "ASSISTANCE_ACCEPTED")

    /** Fällige Status. */
    fun faellig(s: String) =
        s in setOf("DUE", "SNOOZED_ONCE", "OVERDUE", "ESCALATING", "ASSISTANCE_ACCEPTED")

    /** Bestätigte Status. */
    fun bestaetigt(s: String) =
        s in setOf("TAKEN_SELF", "TAKEN_CAREGIVER", "COMPLETED", "SKIPPED")

    /**
     * Unknown type codes pass through as they are.
     */
    fun typ(t: String): String = when (t) {
        "medication" -> "Medikament"
        "blood_pressure" -> "Blutdruck"
        "glucose" -> "Blutzucker"
        "weight" -> "Gewicht"
        "temperature" -> "Temperatur"
        "urine_output" -> "Ausscheidung"
        "generic_measurement" -> "Messwert"
        "general" -> "Aufgabe"
        else -> t
    }

    /**
     * Every type code that typ knows counts as a measurement, except medication and general.
     */
    fun istMessung(t: String) = t in setOf(
        "blood_pressure", "glucose", "weight", "temperature", "urine_output", "generic_measurement"
    )

    /**
     * dayOfWeek.value is always 1..7, so the index stays inside the list.
     */
    fun wochentag(d: LocalDate): String = wochentage[d.dayOfWeek.value - 1]

    /** Lesbarer Rhythmus-Text aus Art + Wochentagen (ISO 1=Mo..7=So). */
    fun rhythmus(art: String, tage: List<Int>): String {
        // Out-of-range days and duplicates are dropped first, e.g. [3, 1, 1, 9] becomes [1, 3].
        val gueltig = tage.filter { it in 1..7 }.distinct().sorted()
        return when {
            // Branch order matters: "daily" or all seven days wins before the weekday and weekend
            // patterns are checked.
            art == "daily" || gueltig.size == 7 -> "täglich"
            gueltig == listOf(1, 2, 3, 4, 5) -> "Mo–Fr"
            gueltig == listOf(6, 7) -> "Sa+So"
            // An empty or fully invalid list falls back on the art alone.
            gueltig.isEmpty() -> if (art == "weekly") "wöchentlich" else "täglich"
            // Up to three days are spelled out, e.g. [1, 3] gives "Mo, Mi"; four to six days give
            // a count such as "5 Tage".
            gueltig.size <= 3 -> gueltig.joinToString(", ") { wochentage[it - 1] }
            else -> "${gueltig.size} Tage"
        }
    }

    /**
     * ZoneId.of throws for an unknown zone ID, and this applies to every helper that takes a zone
     * string.
     */
    fun zeit(millis: Long, zone: String): String =
        Instant.ofEpochMilli(millis).atZone(ZoneId.of(zone)).format(fmtZeit)

    fun datum(millis: Long, zone: String): String =
        Instant.ofEpochMilli(millis).atZone(ZoneId.of(zone)).format(fmtDatum)

    fun datumZeit(millis: Long, zone: String): String =
        Instant.ofEpochMilli(millis).atZone(ZoneId.of(zone)).format(fmtDatumZeit)

    /**
     * LocalDate.toString yields ISO yyyy-MM-dd, the same form that euro parses.
     */
    fun heuteLokal(zone: String): String = LocalDate.now(ZoneId.of(zone)).toString()

    /** Medikament-aware Bestätigen-Knopftext. */
    fun knopfText(f: FaelligkeitE): String =
        if (f.taskType == "medication") "Eingenommen" else "Erledigt"

    /** Milliliter mit Tausenderpunkt, z.B. 1700 → "1.700 ml". */
    fun ml(n: Int): String = "%,d ml".format(Locale.GERMANY, n)

    /** ISO-yyyy-MM-dd → dd.MM.yyyy, kurz dd.MM.; unlesbarer Text bleibt unverändert. */
    fun euro(iso: String, kurz: Boolean = false): String = try {
        // The short pattern is built anew on each call, unlike the cached full pattern.
        LocalDate.parse(iso).format(if (kurz) DateTimeFormatter.ofPattern("dd.MM.") else fmtDatum)
    } catch (e: Exception) {
        iso
    }

    /** Heutiges Datum lesbar am Ort, z.B. "Dienstag, 21. Juli". */
    fun heuteLang(zone: String): String =
        LocalDate.now(ZoneId.of(zone)).format(fmtLang)

    /** Tageszeit-abhängige Begrüßungsformel am Ort (Morgen/Tag/Abend). */
    fun gruss(ort: ZoneId): String = when (LocalTime.now(ort).hour) {
        in 0..10 -> "Guten Morgen"
        in 11..16 -> "Guten Tag"
        else -> "Guten Abend"
    }

    /** Tageszeit-Begriff aus der Uhrzeit ("HH:mm…"); unlesbare Stunde zählt als 0. */
    fun tageszeit(hhmm: String): String {
        // Only the first two characters are read, so "9:30" gives "9:", which is not a number and
        // counts as hour 0 ("Morgens"); "09:30" is read correctly.
        val stunde = hhmm.take(2).toIntOrNull() ?: 0
        return when {
            stunde < 11 -> "Morgens"
            // The ranges are: before 11 morning, 11–13 midday, 14–16 afternoon, 17 onward evening.
            // These boundaries differ from those in gruss.
            stunde < 14 -> "Mittags"
            stunde < 17 -> "Nachmittags"
            else -> "Abends"
        }
    }
}
