/*
 * Provides ready-made lazy-list item contents for the "Verlauf" section: a heading, a load-error
 * message, an empty-state message, a hint about older entries, and a section gap. Each one is a
 * LazyItemScope lambda, so a list can pass it directly as an item.
 */
package de.lorvoro.neuesleben.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val verlaufKopf: @Composable LazyItemScope.() -> Unit =
    {
      Text("Verlauf", style = MaterialTheme.typography.headlineMedium)
      Spacer(modifier = Modifier.height(12.dp))
    }

internal val messwerteFehler: @Composable LazyItemScope.() -> Unit =
    {
      Text(
          text = "Messwerte konnten nicht geladen werden.",
          style = MaterialTheme.typography.bodyMedium,
      )
    }

internal val keineEintraege: @Composable LazyItemScope.() -> Unit =
    {
      Text(
          text = "Noch keine Einträge.",
          style = MaterialTheme.typography.bodyMedium,
      )
    }

/**
 * The 8dp spacer keeps the hint apart from the item above it.
 */
internal val aeltereEinnahmenHinweis: @Composable LazyItemScope.() -> Unit =
    {
      Spacer(modifier = Modifier.height(8.dp))
      HierText("Ältere Einnahmen stehen auf der Website unter Verlauf.")
    }

/**
 * This item holds only spacing: 24dp, twice the gap under a heading, to separate sections.
 */
internal val verlaufAbstand: @Composable LazyItemScope.() -> Unit =
    { Spacer(modifier = Modifier.height(24.dp)) }
