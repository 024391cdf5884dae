/*
 * Fills a due item's card from top to bottom: a coloured status line, an optional local-time hint,
 * the task name, an optional instruction and helper note, then a row of actions. All three action
 * handlers are built from the same item, model, coroutine scope and snackbar, so they act on this
 * one item.
 */
package de.lorvoro.neuesleben.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.lorvoro.neuesleben.daten.FaelligkeitE

import java.time.ZoneId

import kotlinx.coroutines.CoroutineScope

@Composable
fun KarteInhalt(
    faelligkeit: FaelligkeitE,
    ueberfaellig: Boolean,
    heute: String,
    warm: Boolean,
    cs: ColorScheme,
    ort: ZoneId,
    onMessen: (FaelligkeitE) -> Unit,
    modell: HauptModell,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
) {
        // farben supplies the red and yellow used by the status line below.
        val farben = ampel()
        Kicker(
            text = (
                when {
                    // The order sets precedence: a crossed limit outranks overdue, and overdue
                    // outranks a single snooze. For example, status OVERDUE at 08:00 from an
                    // earlier day reads "Überfällig · 08:00 · vom " followed by the formatted
                    // date, while an item from today gets no date suffix.
                    grenzeGerissen(faelligkeit) -> "Vertrauensperson wird informiert"
                    ueberfaellig -> "Überfällig"
                    faelligkeit.status == "SNOOZED_ONCE" -> "Verschoben"
                    else -> "Jetzt fällig"
                }
            ) + " · ${faelligkeit.localTime}" +
                (if (faelligkeit.localDate != heute) " · vom ${Texte.euro(faelligkeit.localDate, true)}" else ""),
            farbe =
            when {
                // The colour follows the same precedence as the label. Only when no warning
                // applies does warm choose secondary over primary.
                grenzeGerissen(faelligkeit) -> farben.rot
                ueberfaellig || faelligkeit.status == "SNOOZED_ONCE" -> farben.gelb
                warm -> cs.secondary
                else -> cs.primary
            },
        )
        // The line is drawn only when Ortszeit.text returns a value; on null it is left out.
        Ortszeit.text(faelligkeit.scheduledAt, faelligkeit.timezone, ort)?.let {
            HierText(it, Modifier.padding(top = 2.dp))
        }
        Spacer(Modifier.height(8.dp))
        Text(
            text = faelligkeit.taskName,
            style = MaterialTheme.typography.headlineLarge,
        )
        // A blank instruction, including one that is only whitespace, draws no text.
        if (faelligkeit.instruction.isNotBlank()) {
            Text(
                text = faelligkeit.instruction,
                style = MaterialTheme.typography.bodyLarge,
                color = cs.onSurfaceVariant,
            )
        }
        // The helper note appears only when assistanceBy is non-null.
        faelligkeit.assistanceBy?.let { helferName ->
            Text(
                text = "Wird von $helferName übernommen.",
                style = MaterialTheme.typography.bodyMedium,
                color = cs.tertiary,
            )
        }
        Spacer(Modifier.height(16.dp))
        // The main action may start a measurement through onMessen or act directly, depending on
        // MessungOderTun.
        AktionsReihe(
            f = faelligkeit,
            onHaupt =
            MessungOderTun(
                f = faelligkeit,
                onMessen = onMessen,
                modell = modell,
                scope = scope,
                snackbar = snackbar,
            ),
            onSnooze =
            Schlummern(
                f = faelligkeit,
                modell = modell,
                scope = scope,
                snackbar = snackbar,
            ),
            onSkip =
            Uebersprungen(
                f = faelligkeit,
                modell = modell,
                scope = scope,
                snackbar = snackbar,
            ),
        )
}
