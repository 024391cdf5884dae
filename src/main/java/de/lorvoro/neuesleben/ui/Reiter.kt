/*
 * Defines the five tabs, each pairing a German display title with a Material filled icon.
 */
package de.lorvoro.neuesleben.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.EventNote
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Today
import androidx.compose.ui.graphics.vector.ImageVector

enum class Reiter(val titel: String, val icon: ImageVector) {
    /**
     * Declaration order sets each tab's ordinal and its place in entries, so reordering changes
     * both.
     */
    HEUTE("Heute", Icons.Filled.Today),
    PLAN("Plan", Icons.Filled.EventNote),
    VERLAUF("Verlauf", Icons.Filled.History),
    TREUE("Treue", Icons.Filled.EmojiEvents),
    MEHR("Mehr", Icons.Filled.MoreHoriz)
}
