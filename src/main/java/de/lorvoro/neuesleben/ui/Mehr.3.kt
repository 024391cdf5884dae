package de.lorvoro.neuesleben.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// A list row with an icon, title, detail and an optional status marker.
@Composable
private fun Zeile2(
    icon: ImageVector,
    titel: String,
    detail: String,
    ok: Boolean?,
    pfeil: Boolean = false,
    letzte: Boolean = false,
    warnung: Boolean = false,
    onClick: () -> Unit
) {
    val colorScheme = MaterialTheme.colorScheme
    // The clickable covers the divider too, so the whole row reacts to a tap.
    Column(
        Modifier.fillMaxWidth().clickable(onClick = onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            IconKreis(icon)
            // weight(1f) gives the text all width left over, pushing the marker to the end.
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    titel,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.titleMedium
                )
                // The detail turns tertiary when ok is false or warnung is set, so a row can warn
                // while still showing its check.
                Text(
                    detail,
                    color = if (ok
                        == false || warnung
                    ) colorScheme.tertiary else colorScheme.onSurfaceVariant,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            // Status marker: check when on, pill when off, otherwise an optional arrow
            when {
                // RoundedCornerShape(50) is 50 percent of the 26dp size, which turns the box into
                // a full circle.
                ok == true ->
                    Box(
                        Modifier.size(26.dp).clip(RoundedCornerShape(50)).background(colorScheme.primary),
                        contentAlignment = Alignment.Center
                    ) { Icon(Icons.Default.Check, null, Modifier.size(16.dp), tint = colorScheme.onPrimary) }

                ok == false ->
                    StatusPille("Aus", colorScheme.tertiaryContainer,
                        colorScheme.onTertiaryContainer)

                // A non-null ok always wins over pfeil; with ok null and pfeil false the row ends
                // with no marker at all.
                pfeil -> Icon(Icons.Default.ChevronRight, null, tint = colorScheme.outline)
            }
        }
        // Only the last row in a group should pass letzte = true, so no divider hangs below it;
        // the 68dp start inset keeps the line clear of the row's leading edge.
        if (!letzte) HorizontalDivider(
            Modifier.padding(start = 68.dp),
            color = colorScheme.outlineVariant
        )
    }
}
