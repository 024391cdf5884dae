/*
 * Shows a warning card saying reminders are silent because the app may not show notifications,
 * with a button that only calls the caller's onBenachrichtigungsrecht callback; the composable
 * neither checks nor requests the permission itself.
 */
package de.lorvoro.neuesleben.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Mahnung, wenn die App keine Benachrichtigungen zeigen darf. */
@Composable
internal fun BenachrichtigungsHinweis(cs: ColorScheme, onBenachrichtigungsrecht: () -> Unit) {
                Karte(warnung = true) {
                    // The title uses the error color of the passed scheme so it stands out from
                    // the plain body text.
                    Text("Erinnerungen sind stumm", style = MaterialTheme.typography.titleMedium, color = cs.error)
                    Text(
                        "Die App darf keine Benachrichtigungen zeigen. Ohne diese Erlaubnis gibt es keinen Alarm zur Einnahmezeit.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(Modifier.height(10.dp))
                    GrosserKnopf("Benachrichtigungen erlauben", aktiv = true, onClick = { onBenachrichtigungsrecht() })
                }
}
