/*
 * Turns intake records into a per-day punctuality view. verspaetungMinuten and treuStern rate a
 * single intake. treueTage folds all intakes into one TreueTag per day of a fixed window ending
 * today, and treueSerie counts the star run in that list. TreueScreen collects the model's intake
 * flow, runs both functions on every recomposition and hands the days to Treuegrafik, which lays
 * out labels, axis and legend around a Canvas whose bars saeulen draws. The text rows and the
 * drawn bars give each day an equal share of the width, so they line up only while both are built
 * from the same tage list.
 */
package de.lorvoro.neuesleben.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import de.lorvoro.neuesleben.daten.FaelligkeitE

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.LinkedHashMap

/** Verspätung in Minuten, unter der ein Tag einen Stern (★) bekommt. */
const val TREUE_MINUTEN = 45

/** Ab dieser Serie von Sterntagen erscheint ein Hinweis; so viele Tage zeigt die Grafik. */
const val TREUE_SERIE = 5

/** Minuten Verspätung einer Einnahme; `null`, wenn sie nicht bestätigt wurde. */
fun verspaetungMinuten(f: FaelligkeitE): Int? =
    if (f.status in setOf("TAKEN_SELF", "TAKEN_CAREGIVER", "COMPLETED") && f.confirmedAt != null)
        /**
         * Only confirmed statuses with a confirmation time get a value. The millisecond difference
         * is rounded to whole minutes, so 150_000 ms gives 2.5 and then 3. An early confirmation
         * gives a negative difference, which is clamped to 0.
         */
        maxOf(0L, Math.round((f.confirmedAt - f.scheduledAt) / 60_000.0)).toInt()
    else null

/** Ob eine Einnahme mit weniger als [TREUE_MINUTEN] Minuten Verspätung bestätigt wurde. */
fun treuStern(f: FaelligkeitE): Boolean {
    val min = verspaetungMinuten(f)
    // The limit is strict: 44 minutes earns a star, 45 does not, and an unconfirmed intake never
    // does.
    return min != null && min < TREUE_MINUTEN
}

/**
 * Leitet aus den Einnahmen des Verlaufs die Treue-Reihe ab, immer vollständig, jüngster Tag
 * zuletzt. Je Tag zählt die Einnahme mit der größten Verspätung; Tage ohne Einnahmen bleiben
 * als Lücken erhalten (anzahl = 0).
 */
fun treueTage(
    alle: List<FaelligkeitE>,
    zone: String,
    tage: Int,
    jetzt: Long = System.currentTimeMillis(),
): List<TreueTag> {
    // Today is taken in the given zone, so the window's last day can differ from the device's
    // calendar day. ZoneId.of throws if zone is not a valid zone ID.
    val heute = Instant.ofEpochMilli(jetzt).atZone(ZoneId.of(zone)).toLocalDate()
    // LinkedHashMap hält die Einfügereihenfolge – die Tage kommen also ältester → heutiger.
    val je = LinkedHashMap<LocalDate, TreueTag>()
    // Fills the window before any intake is read. With tage = 5 the keys are today minus 4 down to
    // today. With tage <= 0 the range is empty and the result is an empty list.
    for (versatz in (tage - 1) downTo 0) {
        val tag = heute.minusDays(versatz.toLong())
        // Each day starts with no minutes, karenz 30, not open and a count of 0. Days that get no
        // intake keep these values.
        je[tag] = TreueTag(tag, null, 30, false, 0)
    }
    for (f in alle) {
        // Intakes still SCHEDULED are not yet due, so they neither count nor mark the day.
        if (f.status == "SCHEDULED") continue
        // localDate is parsed as an ISO date with no zone. A record whose date does not parse is
        // dropped rather than failing the whole list.
        val tag = try {
            LocalDate.parse(f.localDate)
        } catch (e: Exception) {
            continue
        }
        val bisher = je[tag] ?: continue // außerhalb des Fensters
        val anzahl = bisher.anzahl + 1
        // Bei mehreren Einnahmen an einem Tag zählt die größte Verspätung; ein „offen“ bleibt
        // bestehen, auch wenn daneben eine Einnahme bestätigt wurde.
        val gemacht = f.status != "SKIPPED" && f.status != "UNRESOLVED"
        je[tag] = if (gemacht) {
            val min = verspaetungMinuten(f)
            // Only a strictly larger delay replaces the stored one and its karenz. For example,
            // intakes of 10 and 50 minutes on one day give minuten 50 and anzahl 2. An intake
            // without a delay only raises the count.
            if (min != null && (bisher.minuten == null || min > bisher.minuten))
                bisher.copy(minuten = min, karenz = f.gracePeriodMinutes, anzahl = anzahl)
            else bisher.copy(anzahl = anzahl)
        } else bisher.copy(offen = true, anzahl = anzahl)
    }
    // The map already holds the days oldest first, and sorting by date keeps that order explicit
    // for callers that read the last entry as today.
    return je.values.sortedBy { it.datum }
}

/**
 * Länge der Sternchen-Serie vom heutigen Tag rückwärts – nur Tage zählen mit, an denen etwas
 * vorgesehen war; ein leerer Tag unterbricht die Serie nicht.
 */
fun treueSerie(tage: List<TreueTag>): Int {
    var serie = 0
    for (tag in tage.asReversed()) {
        // Days with no intakes are stepped over, so a gap neither ends the run nor lengthens it.
        // For example, counts [1, 0, 1, 1, 1] with stars on the last three give 3: the gap is
        // skipped and the first day, without a star, stops the count.
        if (tag.anzahl == 0) continue
        // The first counted day without a star ends the run.
        if (!tag.stern) break
        serie++
    }
    return serie
}

/** Schirm der Pünktlichkeit: Überschrift, Serie, Grafik der letzten Tage und Erklärung. */
@Composable
fun TreueScreen(modell: HauptModell) {
    val alle by modell.faelligkeiten.collectAsStateWithLifecycle()
    // The time is read anew on each recomposition, but nothing here triggers one when the day
    // changes. The window moves only when the flow or other state recomposes the screen.
    val jetzt = System.currentTimeMillis()
    val tage = treueTage(alle, modell.einst.zeitzone, TREUE_SERIE, jetzt)
    val serie = treueSerie(tage)
    val farbe = MaterialTheme.colorScheme
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 20.dp, top = 16.dp, end = 20.dp, bottom = 24.dp),
    ) {
        item {
            Text(
                "Pünktlichkeit",
                style = MaterialTheme.typography.headlineSmall,
            )
        }
        // The window holds TREUE_SERIE days and the run counts each day at most once. So this
        // branch shows only when every day in the window had an intake and a star.
        if (serie >= TREUE_SERIE) {
            item {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = farbe.surfaceVariant),
                ) {
                    Text(
                        "$serie Tage in Folge mit Stern – weiter so!",
                        Modifier.padding(16.dp),
                        color = farbe.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        } else if (serie > 0) {
            item {
                Text(
                    "Sternchen-Serie: $serie ${if (serie == 1) "Tag" else "Tage"}",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        item {
            Card(
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                colors = CardDefaults.cardColors(containerColor = farbe.surfaceVariant),
            ) {
                Treuegrafik(tage, Modifier.padding(16.dp))
            }
        }
        item {
            Text(
                "★ = bestätigt weniger als $TREUE_MINUTEN Minuten nach dem geplanten Zeitpunkt.",
                color = farbe.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(top = 12.dp),
            )
        }
    }
}

/**
 * Verlauf der pünktlichen Einnahmen als Säulen je Tag: Höhe = Minuten nach dem geplanten
 * Zeitpunkt bis zur Bestätigung (Skala bis 60 Min); ein Stern steht über Tagen unter
 * [TREUE_MINUTEN] Minuten; ein roter Balken mit Ausrufezeichen ist ein ausgelassener oder nicht
 * bestätigter Tag; ein kurzer Strich unter der Nulllinie ein Tag ohne bestätigte Einnahme.
 */
@Composable
fun Treuegrafik(tage: List<TreueTag>, modifier: Modifier = Modifier) {
    val farben = ampel()
    val farbe = MaterialTheme.colorScheme
    // With no intake in the window, a hint replaces the chart. This also keeps saeulen from
    // dividing by the count of an empty list.
    if (tage.none { it.anzahl > 0 }) {
        Text(
            "Noch keine Einnahmen – sobald Sie bestätigen, erscheint hier die Pünktlichkeit " +
                "je Tag.",
            modifier = modifier,
            color = farbe.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        return
    }
    val hoehe = 96.dp
    // Der Tag mit der größten Verspätung bekommt seine Minutenzahl über der Grafik.
    val schlimmst = tage.filter { !it.offen && (it.minuten ?: 0) > 0 }.maxByOrNull { it.minuten ?: 0 }
    // The lambda picks one colour per bar. Open days are red whatever their minutes. Days at or
    // above TREUE_MINUTEN are yellow. Every other day is green, including days with no confirmed
    // minutes.
    val farbeFuer = remember(farben) {
        { tag: TreueTag ->
            when {
                tag.offen -> farben.rot
                (tag.minuten ?: 0) >= TREUE_MINUTEN -> farben.gelb
                else -> farben.gruen
            }
        }
    }
    val textMesser = rememberTextMeasurer()
    // The style is remembered per green colour so the star can be measured and drawn in saeulen
    // with the same style.
    val sternStil = remember(farben.gruen) {
        TextStyle(color = farben.gruen, fontSize = 13.sp)
    }
    Column(modifier) {
        // Starts where the bars do: after the 30 dp axis labels and the 6 dp gap.
        Row(
            Modifier.fillMaxWidth().padding(start = 36.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            tage.forEach { t ->
                Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                    // The identity check marks exactly one column. maxByOrNull keeps the first of
                    // equal maxima, so on a tie the earliest day gets the label. If no day has
                    // positive minutes, no label is shown.
                    if (t === schlimmst) Text(
                        "${t.minuten} Min",
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Achsenbeschriftung: 60 oben, 0 unten, rechtsbündig.
            Column(Modifier.width(30.dp).height(hoehe), horizontalAlignment = Alignment.End) {
                Text(
                    "60",
                    color = farbe.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.weight(1f))
                Text(
                    "0",
                    color = farbe.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Spacer(Modifier.width(6.dp))
            // The box takes the width left after the 30 dp labels and 6 dp gap. The Canvas and the
            // overlay Row below share that width, so bar i and its exclamation mark sit in the
            // same column.
            Box(Modifier.weight(1f).height(hoehe), contentAlignment = Alignment.TopStart) {
                Canvas(Modifier.fillMaxSize()) {
                    // The scale of 60 matches the fixed "60" and "0" axis labels. Changing one
                    // without the other misplaces the bars against the axis.
                    saeulen(tage, 60f, farbeFuer, farbe.outline, textMesser, sternStil)
                }
                // Ausrufezeichen oben in den Säulen ausgelassener Tage.
                Row(Modifier.fillMaxSize()) {
                    tage.forEach { t ->
                        Box(Modifier.weight(1f), contentAlignment = Alignment.TopCenter) {
                            // The mark is drawn in the surface colour so it stands out on the red
                            // full-height bar that saeulen draws for open days.
                            if (t.offen)
                                Text(
                                    "!",
                                    Modifier.padding(top = 2.dp),
                                    color = farbe.surface,
                                    style = MaterialTheme.typography.bodyMedium,
                                    fontWeight = FontWeight.Bold,
                                )
                        }
                    }
                }
            }
        }
        // Wochentage mittig unter den Säulen.
        Row(
            Modifier.fillMaxWidth().padding(start = 36.dp, top = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            tage.forEach { t ->
                Text(
                    Texte.wochentag(t.datum),
                    Modifier.weight(1f),
                    color = if (t.offen) farben.rot else farbe.onSurfaceVariant,
                    fontWeight = if (t.offen) FontWeight.Bold else FontWeight.Normal,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        Spacer(Modifier.height(10.dp))
        // The legend repeats the three colour rules of farbeFuer. If those thresholds change,
        // these texts must change with them.
        listOf(
            farben.gruen to "unter $TREUE_MINUTEN Minuten ★",
            farben.gelb to "$TREUE_MINUTEN Minuten und mehr",
            farben.rot to "ausgelassen oder nicht bestätigt",
        ).forEach { (punkt, text) ->
            Row(
                Modifier.padding(top = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Canvas(Modifier.size(12.dp)) {
                    drawRoundRect(punkt, cornerRadius = CornerRadius(3.dp.toPx()))
                }
                Spacer(Modifier.width(8.dp))
                Text(
                    text,
                    color = farbe.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

private fun DrawScope.saeulen(
    tage: List<TreueTag>,
    skala: Float,
    farbeFuer: (TreueTag) -> Color,
    linie: Color,
    textMesser: TextMeasurer,
    sternStil: TextStyle,
) {
    val h = size.height
    // Each day gets an equal slice, matching the weight(1f) boxes of the text rows.
    val breite = size.width / tage.size
    // The bar width is the slice minus 10 dp, clamped between 6 dp and 20 dp. A 50 dp slice gives
    // 20 dp, and a 14 dp slice gives 6 dp.
    val balken = minOf(20.dp.toPx(), maxOf(6.dp.toPx(), breite - 10.dp.toPx()))
    val strich = 1.dp.toPx()
    // Linie bei der Stern-Grenze
    val ySterngrenze = h - (TREUE_MINUTEN / skala).coerceAtMost(1f) * h
    drawLine(linie, Offset(0f, ySterngrenze), Offset(size.width, ySterngrenze), strokeWidth = strich)
    // Nulllinie
    drawLine(linie, Offset(0f, h), Offset(size.width, h), strokeWidth = strich)
    val messung = textMesser.measure("★", sternStil)
    tage.forEachIndexed { i, t ->
        val links = i * breite + (breite - balken) / 2
        val mitte = links + balken / 2
        val farbe = farbeFuer(t)
        // Oberkante der Säule; der Stern sitzt 2 dp darüber.
        val topY: Float
        // An open day fills the whole height from y = 0, whatever delay another intake that day
        // had.
        if (t.offen) {
            drawRoundRect(
                farbe,
                topLeft = Offset(links, 0f),
                size = Size(balken, h),
                cornerRadius = CornerRadius(4.dp.toPx()),
            )
            topY = 0f
        } else if (t.minuten == null) {
            topY = h
            val bis = h + 3.dp.toPx()
            drawLine(linie, Offset(mitte, h), Offset(mitte, bis), strokeWidth = strich)
        } else {
            val min = t.minuten
            if (min != 0) {
                // Height is proportional and capped at full height. 30 minutes on a 96 dp canvas
                // gives topY 48 dp, and anything over 60 reaches the top.
                topY = h - (min / skala).coerceAtMost(1f) * h
                drawRoundRect(
                    farbe,
                    topLeft = Offset(links, topY),
                    size = Size(balken, h - topY),
                    cornerRadius = CornerRadius(4.dp.toPx()),
                )
                // Über die Skala hinaus: eine kleine Spitze über der Säulenzone.
                if (min.toFloat() > skala) {
                    // The triangle spans 10 dp and reaches 6 dp above the canvas top, in the space
                    // the label row leaves above the chart.
                    val spitze = Path().apply {
                        moveTo(mitte - 5.dp.toPx(), 0f)
                        lineTo(mitte, -6.dp.toPx())
                        lineTo(mitte + 5.dp.toPx(), 0f)
                        close()
                    }
                    drawPath(spitze, farbe)
                }
            } else {
                // Ohne Verspätung bestätigt – ein kleiner Balken auf der Nulllinie, damit
                // der Tag als „da gewesen“ erkennbar bleibt.
                topY = h - 3.dp.toPx()
                drawRoundRect(
                    farbe,
                    topLeft = Offset(links, topY),
                    size = Size(balken, 3.dp.toPx()),
                    cornerRadius = CornerRadius(1.5.dp.toPx()),
                )
            }
        }
        // The star's size is measured once before the loop and used to centre it on the bar. It
        // sits 2 dp above topY, so for an open day it is drawn above the canvas.
        if (t.stern) {
            drawText(
                textMesser, "★",
                topLeft = Offset(
                    mitte - messung.size.width / 2f,
                    topY - messung.size.height - 2.dp.toPx(),
                ),
                style = sternStil,
            )
        }
    }
}
