/*
 * Draws an icon for the state in pwSichtbar; reading .value makes Compose redraw it when that
 * state changes.
 */
package de.lorvoro.neuesleben.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable private fun PwSichtbarIcon(pwSichtbar: MutableState<Boolean>) {
    // Icon and label name the action a tap performs: while visible, they offer hiding.
    Icon(
        imageVector = if (pwSichtbar.value) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
        contentDescription = if (pwSichtbar.value) "Passwort verbergen" else "Passwort anzeigen",
    )
}
