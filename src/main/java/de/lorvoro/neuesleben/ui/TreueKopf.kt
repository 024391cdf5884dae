/*
 * Builds a lazy-list item header: a large "Treue" heading followed by a 12dp gap.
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

/**
 * Typed as a LazyItemScope lambda, so it can be passed straight to a lazy list as item content.
 */
internal val treueKopf: @Composable LazyItemScope.() -> Unit =
    {
      Text("Treue", style = MaterialTheme.typography.headlineMedium)
      Spacer(modifier = Modifier.height(12.dp))
    }
