/*
 * Warns that reminders cannot switch the screen on and asks the user to allow full-screen
 * notifications. The body text depends on the signal mode. The button opens the system page where
 * that permission is granted for this app only.
 */
package de.lorvoro.neuesleben.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Mahnung, den Alarm den Bildschirm wecken zu lassen. */
@Composable
internal fun SignalHinweis(cs: ColorScheme, signal: String, ctx: Context) {
                Karte(warnung = true) {
                    Text("Erinnerung kann den Bildschirm nicht einschalten", style = MaterialTheme.typography.titleMedium, color = cs.tertiary)
                    // Only the exact string "ton" gets the text about sound with a dark screen.
                    // Any other value, including unknown ones, gets the muted text.
                    Text(
                        if (signal == "ton")
                            "Bei ausgeschaltetem Bildschirm bleibt es sonst dunkel. Bitte „Vollbild-Benachrichtigungen“ für Neues Leben erlauben."
                        else
                            "Die Erinnerung ist stumm gestellt – ohne Vollbild bleibt davon nichts übrig. Bitte „Vollbild-Benachrichtigungen“ für Neues Leben erlauben.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(Modifier.height(10.dp))
                    GrosserKnopf("Jetzt erlauben", aktiv = true) {
                        // This settings screen exists only from API 34 on. On older devices the
                        // button does nothing.
                        if (Build.VERSION.SDK_INT >= 34) {
                            // The package: URI built from ctx.packageName scopes the settings page
                            // to this app, not the list of all apps.
                            ctx.startActivity(
                                Intent(
                                    Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                                    Uri.parse("package:${ctx.packageName}"),
                                )
                            )
                        }
                    }
                }
}
