/*
 * Shared Compose building blocks for the screens: large buttons, cards, list rows, a bottom tab
 * bar, status pills and three confirmation dialogs, plus plain predicates that decide from a
 * FaelligkeitE's status and timestamps which actions and colors apply. Most composables read
 * LocalWarm and switch between two looks: the warm one uses shadows, colored bars and secondary
 * colors, the other uses thicker borders and primary-container fills. AktionsReihe and every
 * dialog build their confirm buttons from GrosserKnopf, so its flags set the look of all action
 * buttons. The time-dependent predicates compare epoch milliseconds, and all of them except
 * zuruecknehmbar default to the system clock.
 */
package de.lorvoro.neuesleben.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.Hyphens
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.lorvoro.neuesleben.daten.FaelligkeitE
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.util.Locale

/**
 * Picks one of three Material button types by flag priority: leise wins over zweitrangig, which
 * wins over the filled default, and gefahr only changes the filled one. All variants share the
 * same width, padding, shape, minimum height and label.
 */
@Composable
fun GrosserKnopf(
    text: String,
    modifier: Modifier = Modifier,
    aktiv: Boolean = true,
    zweitrangig: Boolean = false,
    leise: Boolean = false,
    kompakt: Boolean = false,
    twoLine: Boolean = false,
    gefahr: Boolean = false,
    onClick: () -> Unit
) {
    // In the warm look the outlined variant is transparent with an onSurface border. Otherwise it
    // is filled with surfaceVariant and has an outline-colored border.
    val warm = LocalWarm.current
    val farben = MaterialTheme.colorScheme
    // heightIn sets only a minimum, 56dp compact or 60dp normal, so a two-line label can still
    // make the button taller.
    val hoehe = if (kompakt) Modifier.heightIn(min = 56.dp) else Modifier.heightIn(min = 60.dp)
    // The caller's modifier comes first, so a weight given by AktionsReihe sizes the slot and
    // fillMaxWidth then fills that slot.
    val gestalten = modifier.fillMaxWidth().padding(vertical = 5.dp).then(hoehe)
    // The label never ellipsizes; unless twoLine lets it wrap onto a second line, softWrap is off
    // and with Visible overflow long text can draw past the button edges instead of being cut.
    val label = @Composable { textStyle: androidx.compose.ui.text.TextStyle ->
        Text(
            text = text,
            style = if (kompakt) textStyle.copy(fontSize = 16.sp) else textStyle,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Visible,
            softWrap = twoLine,
            maxLines = if (twoLine) 2 else 1
        )
    }
    // Compact buttons use only 8dp horizontal and 6dp vertical padding, which leaves more room for
    // labels when three buttons share a row.
    val innenAbstand = if (kompakt) PaddingValues(horizontal = 8.dp, vertical = 6.dp) else ButtonDefaults.ContentPadding
    val rundung = MaterialTheme.shapes.medium
    // Every variant draws the same label in labelLarge. In kompakt mode the label lambda lowers
    // the font size to 16sp.
    val inhalt = @Composable { label(MaterialTheme.typography.labelLarge) }
    when {
        // Because this case is checked first, a caller that sets both leise and zweitrangig gets
        // the text button.
        leise -> // Text-Knopf für die leise Wahl
            TextButton(
                onClick = onClick,
                modifier = gestalten,
                enabled = aktiv,
                shape = rundung,
                colors = ButtonDefaults.textButtonColors(contentColor = farben.onSurfaceVariant),
                contentPadding = innenAbstand,
            ) {
                inhalt()
            }

        // The outlined variant always draws a 2dp border. Only its color and the container fill
        // depend on warm.
        zweitrangig ->
            OutlinedButton(
                onClick = onClick,
                modifier = gestalten,
                enabled = aktiv,
                shape = rundung,
                colors = ButtonDefaults.outlinedButtonColors(
                    containerColor = if (warm) Color.Transparent else farben.surfaceVariant,
                    contentColor = farben.onSurface
                ),
                border = BorderStroke(2.dp, if (warm) farben.onSurface else farben.outline),
                contentPadding = innenAbstand,
            ) {
                inhalt()
            }

        else ->
            Button(
                onClick = onClick,
                modifier = gestalten,
                enabled = aktiv,
                shape = rundung,
                // gefahr turns the filled button red, for steps that pause, end or delete.
                colors = if (gefahr) ButtonDefaults.buttonColors(containerColor = farben.error, contentColor = farben.onError) else ButtonDefaults.buttonColors(),
                contentPadding = innenAbstand,
            ) {
                inhalt()
            }
    }
}

/**
 * Hauptaktion, optional Verschieben und Auslassen in einer Reihe; darunter,
 * falls schon verschoben wurde, die Anzahl der Verschiebungen.
 */
@Composable
fun AktionsReihe(
    f: FaelligkeitE,
    onHaupt: () -> Unit,
    onSnooze: () -> Unit,
    onSkip: () -> Unit
) {
    // Beschriftung des Hauptknopfs je nach Aufgabenart.
    val besteTat = when {
        // The measurement check runs before the medication check, so any task type that istMessung
        // accepts is labelled "Messwert".
        Texte.istMessung(f.taskType) -> "Messwert"
        f.taskType == "medication" -> "Eingenommen"
        else -> "Erledigt"
    }
    // The weights 1.35 : 1 : 1.1 split the width after the two 10dp gaps. With all three buttons
    // that is about 39% / 29% / 32%. Without the snooze button the split becomes about 55% / 45%.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        GrosserKnopf(besteTat, modifier = Modifier.weight(1.35f), kompakt = true, onClick = onHaupt)
        // The snooze label shows the configured interval, for example snoozeMinutes = 10 gives "10
        // Min".
        if (f.canSnooze) {
            GrosserKnopf(
                "${f.snoozeMinutes} Min",
                modifier = Modifier.weight(1f),
                zweitrangig = true,
                kompakt = true,
                onClick = onSnooze
            )
        }
        GrosserKnopf(
            "Auslassen",
            modifier = Modifier.weight(1.1f),
            leise = true,
            kompakt = true,
            onClick = onSkip
        )
    }
    // This line appears below the row only after at least one snooze, for example "2× verschoben".
    if (f.snoozeCount > 0) {
        Text(
            text = "${f.snoozeCount}× verschoben",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

/**
 * Undo window used by zuruecknehmbar. 60 minutes × 60_000 gives 3_600_000 ms after confirmedAt.
 */
const val RUECKNAHME_MINUTEN = 60
/**
 * Early-confirmation window used by imVorabFenster. 120 minutes × 60_000 gives 7_200_000 ms before
 * scheduledAt.
 */
const val VORAB_MINUTEN = 120

/**
 * Uppercasing with Locale.ROOT keeps the result independent of the device language's case rules.
 */
@Composable
fun Kicker(text: String, modifier: Modifier = Modifier, farbe: Color = MaterialTheme.colorScheme.secondary) {
    Text(
        text = text.uppercase(Locale.ROOT),
        modifier = modifier,
        color = farbe,
        maxLines = 1,
        style = MaterialTheme.typography.labelMedium
    )
}

/**
 * Card frame whose border and accents depend on flags. warnung always gets a 2dp tertiary border.
 * hervorgehoben gets a 2dp primary border only outside the warm look. In the warm look it instead
 * gets a 6dp shadow and the top bar, while other cards keep a 1dp outline.
 */
@Composable
fun Karte(
    modifier: Modifier = Modifier,
    hervorgehoben: Boolean = false,
    warnung: Boolean = false,
    innen: Dp = 18.dp,
    inhalt: @Composable ColumnScope.() -> Unit
) {
    val warm = LocalWarm.current
    val farben = MaterialTheme.colorScheme
    Surface(
        modifier = modifier.fillMaxWidth().padding(vertical = 6.dp),
        shape = MaterialTheme.shapes.large,
        color = farben.surface,
        contentColor = farben.onSurface,
        tonalElevation = 0.dp,
        shadowElevation = if (warm && hervorgehoben) 6.dp else 0.dp,
        border = BorderStroke(if (warnung) 2.dp else if (hervorgehoben && !warm) 2.dp else 1.dp,
            when {
                warnung -> farben.tertiary
                hervorgehoben && !warm -> farben.primary
                else -> farben.outline
            }
        )
    ) {
        Column {
            // The bar sits outside the padded inner column, so it runs flush across the card's top
            // edge. Surface clips it to the large corner shape. warnung colors it tertiary,
            // otherwise it is secondary.
            if (warm && (hervorgehoben || warnung)) {
                // Farbiger Balken am oberen Rand in der warmen Darstellung.
                Box(Modifier.fillMaxWidth().height(6.dp).background(
                    if (warnung) farben.tertiary else farben.secondary
                ))
            }
            // The innen padding applies only to the caller's content, so the top bar is not
            // indented.
            Column(modifier = Modifier.padding(innen), content = inhalt)
        }
    }
}

/** Kleiner, gedämpfter Hinweistext mit höchstens zwei Zeilen. */
@Composable
fun HierText(text: String, modifier: Modifier = Modifier) {
    // Without an overflow setting, text past the second line is clipped rather than ellipsized.
    Text(
        text = text,
        modifier = modifier,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium.copy(fontSize = 13.sp, lineHeight = 17.sp),
        maxLines = 2
    )
}

/**
 * Eine Verlaufszeile mit Zeit, optionalem Farbpunkt, Titel, Detail und rechter Spalte.
 *
 * [zeitKlein] steht klein unter der Zeit; [nach] wird am Ende der Zeile gezeichnet.
 */
@Composable
fun Zeile(
    zeit: String,
    titel: String,
    detail: String?,
    rechts: String? = null,
    punkt: Color? = null,
    letzte: Boolean = false,
    zeitKlein: String? = null,
    onClick: (() -> Unit)? = null,
    detailZeilen: Int = 1,
    nach: (@Composable () -> Unit)? = null
) {
    val warm = LocalWarm.current
    val farben = MaterialTheme.colorScheme
    // The clickable modifier is added only when onClick is given. It then covers the whole row
    // including its divider, and rows without a handler get no click feedback.
    Column(Modifier.fillMaxWidth().then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 13.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The time column widens from 56dp to 64dp when the small second line is shown beneath
            // the time.
            Column(Modifier.width(if (zeitKlein != null) 64.dp else 56.dp)) {
                Text(
                    zeit,
                    style = MaterialTheme.typography.titleMedium,
                    color = if (warm) farben.secondary else farben.onSurfaceVariant,
                    maxLines = 1
                )
                if (zeitKlein != null) HierText(zeitKlein)
            }
            if (punkt != null) {
                Box(Modifier.size(14.dp).clip(RoundedCornerShape(50)).background(punkt))
            }
            // The title column (weight 1) and the optional right column (weight 0.75) share the
            // width left after the fixed-width parts. With both present the split is about 57% /
            // 43%.
            Column(Modifier.weight(1f)) {
                Text(
                    titel,
                    style = MaterialTheme.typography.titleMedium.copy(hyphens = Hyphens.Auto),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                // A null, empty or blank detail adds no text, so a whitespace-only detail does not
                // leave an empty second line.
                if (!detail.isNullOrBlank()) {
                    Text(
                        detail,
                        style = MaterialTheme.typography.bodyMedium,
                        color = farben.onSurfaceVariant,
                        maxLines = detailZeilen,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            // The right column is end-aligned and allows up to three lines with hyphenation, so
            // longer values wrap instead of pushing the title.
            if (rechts != null) {
                Box(Modifier.weight(0.75f), contentAlignment = Alignment.CenterEnd) {
                    Text(
                        rechts,
                        style = MaterialTheme.typography.bodyMedium.copy(hyphens = Hyphens.Auto),
                        color = farben.onSurfaceVariant,
                        textAlign = TextAlign.End,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            // nach has no weight, so the Row measures it first at its own width. The weighted
            // title and right columns then share what remains.
            nach?.invoke()
        }
        // letzte suppresses the divider, so the last row of a list draws no line at the bottom.
        if (!letzte) HorizontalDivider(color = farben.outlineVariant)
    }
}

/**
 * One equal-width entry per Reiter value, in declaration order. A tap only reports the entry
 * through onWahl, so the caller keeps the selected tab and passes it back as aktiv.
 */
@Composable
fun Navigationsleiste(
    aktiv: Reiter,
    onWahl: (Reiter) -> Unit
) {
    val warm = LocalWarm.current
    val farben = MaterialTheme.colorScheme
    Surface(
        color = farben.surface,
        contentColor = farben.onSurface,
        tonalElevation = 0.dp
    ) {
        // Abstand zu den seitlichen und unteren Systemleisten.
        Column(Modifier.windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Bottom))) {
            // The divider sits inside the inset padding, so it starts and ends within the safe
            // drawing area rather than at the screen edge.
            HorizontalDivider(color = farben.outline)
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, top = 8.dp, bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top
            ) {
                Reiter.entries.forEach { reiter ->
                    val gewaehlt = reiter == aktiv
                    // In the warm look a selected entry is tinted secondary. Otherwise it uses
                    // onPrimaryContainer to contrast with the filled background set below.
                    // Unselected entries are onSurfaceVariant.
                    val farbe = when {
                        gewaehlt && warm -> farben.secondary
                        gewaehlt -> farben.onPrimaryContainer
                        else -> farben.onSurfaceVariant
                    }
                    // Outside the warm look the selected entry gets a primaryContainer fill,
                    // clipped to the medium shape. In the warm look the background stays
                    // transparent and the underline bar marks the selection.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .clip(MaterialTheme.shapes.medium)
                            .background(if (gewaehlt && !warm) farben.primaryContainer else Color.Transparent)
                            .clickable { onWahl(reiter) }
                            .padding(vertical = 8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(3.dp)
                    ) {
                        // The icon has no content description, so the text label below is the only
                        // name for the entry.
                        Icon(reiter.icon, contentDescription = null, tint = farbe, modifier = Modifier.size(24.dp))
                        Text(
                            reiter.titel,
                            color = farbe,
                            style = MaterialTheme.typography.labelMedium.copy(
                                fontSize = 13.sp,
                                letterSpacing = 0.sp
                            )
                        )
                        // In der warmen Darstellung: Balken unter dem gewählten Reiter.
                        if (warm) {
                            // Every entry gets this bar in the warm look, transparent when not
                            // selected, so all entries keep the same height and the labels stay
                            // aligned.
                            Box(
                                Modifier.width(28.dp).height(3.dp).background(
                                    if (gewaehlt) farben.secondary else Color.Transparent
                                )
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Single-line label on a small-shaped surface. By default it uses the surfaceVariant fill with
 * onSurface text.
 */
@Composable
fun StatusPille(text: String, farbe: Color = MaterialTheme.colorScheme.surfaceVariant, textFarbe: Color = MaterialTheme.colorScheme.onSurface) {
    Surface(shape = MaterialTheme.shapes.small, color = farbe) {
        Text(
            text,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
            style = MaterialTheme.typography.bodyMedium,
            color = textFarbe,
            maxLines = 1
        )
    }
}

/**
 * Die Kontakt-Grenze ist gerissen: der Kontakt wurde schon informiert oder
 * der Alarmzeitpunkt ist erreicht.
 */
fun grenzeGerissen(f: FaelligkeitE, jetzt: Long = System.currentTimeMillis()): Boolean =
    f.kontaktInformiert || (f.kontaktAlarmAb > 0 && jetzt >= f.kontaktAlarmAb)

/** Ampelfarbe einer Fälligkeit nach Status und Kontakt-Grenze. */
@Composable
fun ampelFarbe(f: FaelligkeitE, jetzt: Long = System.currentTimeMillis()): Color {
    // The order of the cases matters. Confirmed statuses are green and UNRESOLVED is red. A due
    // status turns red once grenzeGerissen holds and is yellow before that. Everything else is
    // gray.
    val farben = ampel()
    return when {
        // For example, a COMPLETED entry stays green even if kontaktInformiert is set, because
        // this case is checked before the contact-limit check.
        f.status in setOf("TAKEN_SELF", "TAKEN_CAREGIVER", "COMPLETED") -> farben.gruen
        f.status == "UNRESOLVED" -> farben.rot
        Texte.faellig(f.status) && grenzeGerissen(f, jetzt) -> farben.rot
        Texte.faellig(f.status) -> farben.gelb
        else -> farben.grau
    }
}

/** Erledigt, aber erst nach dem Eskalationszeitpunkt bestätigt. */
fun verspaetet(f: FaelligkeitE): Boolean =
    f.status in setOf("TAKEN_SELF", "TAKEN_CAREGIVER", "COMPLETED") &&
        f.confirmedAt != null && f.escalationAt > 0 &&
        f.confirmedAt > f.escalationAt

/** Nachtragbar sind nur offen gebliebene oder ausgelassene Fälligkeiten, keine Messungen. */
fun nachtragbar(f: FaelligkeitE): Boolean =
    f.status in setOf("UNRESOLVED", "SKIPPED") && !Texte.istMessung(f.taskType)

/** Zurücknehmbar innerhalb von [RUECKNAHME_MINUTEN] nach der Bestätigung. */
fun zuruecknehmbar(f: FaelligkeitE, jetzt: Long): Boolean =
    f.confirmedAt?.let { jetzt - it < RUECKNAHME_MINUTEN * 60_000L } == true &&
        Texte.bestaetigt(f.status)

/** Vorab bestätigbar: geplante Fälligkeit innerhalb von [VORAB_MINUTEN] vor der Zeit, keine Messung. */
fun vorabBestaetigbar(f: FaelligkeitE, jetzt: Long = System.currentTimeMillis()): Boolean =
    f.status == "SCHEDULED" && !Texte.istMessung(f.taskType) &&
        imVorabFenster(f.scheduledAt, jetzt)

/**
 * True only for a strictly future time at most 7_200_000 ms away. With scheduledAt at 10:00 and
 * jetzt at 08:00 the difference equals the limit, so it is true. At 07:59 it is false, and at
 * exactly 10:00 scheduledAt > jetzt fails.
 */
fun imVorabFenster(scheduledAt: Long, jetzt: Long): Boolean =
    scheduledAt > jetzt && scheduledAt - jetzt <= VORAB_MINUTEN * 60_000L

/** Kleiner umrandeter Text, der in einer Zeile wie ein Knopf aussieht. */
@Composable
fun ZeilenKnopf(text: String) {
    // The text has no click handler of its own, so a tap reaches whatever row or parent is
    // clickable. It is drawn as a small bordered label in secondary (warm) or primary color and
    // never wraps.
    val warm = LocalWarm.current
    Text(
        text,
        modifier = Modifier
            .border(
                1.5.dp,
                if (warm) MaterialTheme.colorScheme.secondary else MaterialTheme.colorScheme.primary,
                MaterialTheme.shapes.small
            )
            .padding(horizontal = 10.dp, vertical = 6.dp),
        style = MaterialTheme.typography.bodyMedium.copy(fontSize = 13.sp),
        color = if (warm) MaterialTheme.colorScheme.secondary else MaterialTheme.colorScheme.primary,
        softWrap = false,
        maxLines = 1
    )
}

/**
 * Asks before confirming a task early. ortszeit is appended directly after "Uhr" with no
 * separator, so the caller supplies any leading space. Dismissing and "Abbrechen" both call
 * onAbbruch.
 */
@Composable
fun VorabDialog(
    f: FaelligkeitE,
    ortszeit: String,
    onAbbruch: () -> Unit,
    onBestaetigen: () -> Unit
) {
    // Only the task type "medication" switches the title, the verb and the button to intake
    // wording. All other types use "erledigen".
    val gabe = f.taskType == "medication"
    AlertDialog(
        onDismissRequest = onAbbruch,
        title = { Text(if (gabe) "Jetzt einnehmen?" else "Jetzt erledigen?") },
        text = {
            Text(
                "${f.taskName} ist für ${f.localTime} Uhr$ortszeit geplant. " +
                    "Wenn Sie es jetzt ${if (gabe) "nehmen" else "erledigen"}, bestätigen Sie hier – " +
                    "die Erinnerung entfällt dann.",
                style = MaterialTheme.typography.bodyLarge
            )
        },
        confirmButton = { GrosserKnopf(if (gabe) "Eingenommen" else "Erledigt", kompakt = true, onClick = onBestaetigen) },
        dismissButton = { TextButton(onAbbruch) { Text("Abbrechen") } }
    )
}

/**
 * Generic confirm/cancel dialog. The caller supplies title, message and optionally the button
 * label. Outside taps and "Abbrechen" both call onAbbruch.
 */
@Composable
fun ZuruecknehmenDialog(
    titel: String,
    text: String,
    onAbbruch: () -> Unit,
    knopf: String = "Zurücknehmen",
    onZuruecknehmen: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onAbbruch,
        title = { Text(titel) },
        text = { Text(text) },
        confirmButton = { GrosserKnopf(knopf, kompakt = true, onClick = onZuruecknehmen) },
        dismissButton = { TextButton(onAbbruch) { Text("Abbrechen") } }
    )
}

/**
 * Records a late confirmation for a past due item. The user edits a time, and on confirm it is
 * combined with the item's date in the given zone. The epoch milliseconds are then passed to
 * onNachtragen.
 */
@Composable
fun NachtragenDialog(
    f: FaelligkeitE,
    zone: String,
    onAbbruch: () -> Unit,
    onNachtragen: (Long) -> Unit
) {
    val gabe = f.taskType == "medication"
    // take(5) trims a value like "08:30:00" to "08:30". The remember has no key, so the edited
    // time survives recomposition but is not reset if a different f is passed while the dialog
    // stays composed.
    val zeit = remember { mutableStateOf(f.localTime.take(5)) }
    AlertDialog(
        onDismissRequest = onAbbruch,
        title = { Text(if (gabe) "Doch eingenommen?" else "Doch erledigt?") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    "${f.taskName} am ${Texte.euro(f.localDate)} steht als " +
                        "„${Texte.status(f.status)}“. Tragen Sie ein, wann Sie es " +
                        "${if (gabe) "genommen" else "erledigt"} haben.",
                    style = MaterialTheme.typography.bodyLarge
                )
                // The field shows the current text, and its callback writes each edit back into
                // zeit, which the confirm button reads.
                UhrzeitFeld(
                    zeit.value,
                    if (gabe) "Genommen um" else "Erledigt um"
                ) { zeit.value = it }
            }
        },
        confirmButton = {
            GrosserKnopf(
                if (gabe) "Eingenommen" else "Erledigt",
                kompakt = true,
                onClick = {
                    // Datum der Fälligkeit mit der eingetragenen Uhrzeit in der Zone des Plans
                    val punkt = runCatching {
                        // Any parse failure yields null and the click does nothing, leaving the
                        // dialog open. This covers a malformed date, an unknown zone ID, or a time
                        // not in HH:mm form such as "7:05", which LocalTime.parse rejects.
                        LocalDate.parse(f.localDate)
                            .atTime(LocalTime.parse(zeit.value))
                            .atZone(ZoneId.of(zone))
                            .toInstant()
                            .toEpochMilli()
                    }.getOrNull()
                    if (punkt != null) onNachtragen(punkt)
                }
            )
        },
        dismissButton = { TextButton(onAbbruch) { Text("Abbrechen") } }
    )
}
