package de.lorvoro.neuesleben.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import de.lorvoro.neuesleben.daten.AufgabeE

import java.time.ZoneId

/**
 * Draws every entry of `liste` as a row of one card. Only the row at `lastIndex` gets `letzte =
 * true`.
 */
internal class EintraegeKarte(
    private val liste: List<Eintrag>,
    private val ort: State<ZoneId>,
    private val bearbeiten: MutableState<AufgabeE?>,
    private val cs: ColorScheme,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope): Unit = Karte(innenabstand = 0.dp) {
        // A blank instruction falls back to the type text, and a blank `text` gives a null hint.
        // The click action is remembered per entry, so it is rebuilt only when that entry changes.
        liste.forEachIndexed { index, eintrag ->
            Zeile(
                zeit = eintrag.zeit,
                name = eintrag.t.name,
                text = eintrag.t.instruction.ifBlank { Texte.typ(eintrag.t.type) },
                hinweis = eintrag.text.takeIf { it.isNotBlank() },
                ort = Ortszeit.plan(eintrag.zeit, eintrag.t.timezone, ort.value),
                onClick = remember(eintrag) { BearbeitenAktion(eintrag, bearbeiten) },
                letzte = index == liste.lastIndex,
            ) {
                // A null content description means accessibility services skip this icon.
                Icon(Icons.Outlined.Edit, contentDescription = null, tint = cs.onSurfaceVariant)
            }
        }
    }
}
