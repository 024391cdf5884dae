/*
 * Renders one group of plan entries as a single card with no inner padding, with one row per entry
 * in list order. Tapping a row passes that entry's task to bearbeiten.
 */
package de.lorvoro.neuesleben.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import de.lorvoro.neuesleben.daten.AufgabeE

import java.time.ZoneId

@Composable
internal fun GruppenInhalt(
    liste: List<Eintrag>,
    ort: ZoneId,
    cs: ColorScheme,
    bearbeiten: (AufgabeE) -> Unit,
): Unit = Karte(innen = 0.dp) {
    // Blank instructions fall back to the type text, and blank entry text leaves the right side
    // empty. The click lambda is remembered per entry, and only the last index sets letzte.
    liste.forEachIndexed { index, eintrag ->
        Zeile(
            zeit = eintrag.zeit,
            titel = eintrag.aufgabe.name,
            detail = eintrag.aufgabe.instruction.ifBlank { Texte.typ(eintrag.aufgabe.type) },
            rechts = eintrag.text.takeIf { it.isNotBlank() },
            zeitKlein = Ortszeit.plan(eintrag.zeit, eintrag.aufgabe.timezone, ort),
            onClick = remember(eintrag) { { bearbeiten(eintrag.aufgabe) } },
            letzte = index == liste.lastIndex,
        ) {
            Icon(Icons.Outlined.Edit, contentDescription = null, tint = cs.onSurfaceVariant)
        }
    }
}
