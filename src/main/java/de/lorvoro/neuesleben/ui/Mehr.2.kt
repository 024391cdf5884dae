package de.lorvoro.neuesleben.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

@Composable
private fun Gruppe(titel: String, inhalt: @Composable ColumnScope.() -> Unit) {
    Spacer(Modifier.height(16.dp))
    Kicker(titel, color = MaterialTheme.colorScheme.onSurfaceVariant)
    Spacer(Modifier.height(6.dp))
    Karte(innenAbstand = 0.dp, inhalt = inhalt)
}

/** Symbol in einem getönten Kreis. */
@Composable
private fun IconKreis(
    vector: ImageVector,
    farbe: Color = MaterialTheme.colorScheme.surfaceVariant,
    tint: Color = MaterialTheme.colorScheme.onSurface
) {
    // The clip must come before the background, or the fill would ignore the rounded shape.
    Box(
        Modifier.size(40.dp).clip(MaterialTheme.shapes.medium).background(farbe),
        contentAlignment = Alignment.Center
    ) {
        // A null description makes screen readers skip the icon.
        Icon(vector, null, Modifier.size(22.dp), tint = tint)
    }
}

/** Ob die App von der Akku-Optimierung ausgenommen ist. */
private fun mehrScreenAkku(context: Context): Boolean =
    context.getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(context.packageName)

/** Öffnet einen Pfad auf dem eingestellten Server. */
private fun mehrScreenOeffnen(context: Context, modell: HauptModell, pfad: String) {
    // Server and path are joined as-is with no separator added, so together they must form a valid
    // URI. Without FLAG_ACTIVITY_NEW_TASK this expects an Activity context, and it throws if no
    // app handles the view intent.
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(modell.einst.server + pfad)))
}
