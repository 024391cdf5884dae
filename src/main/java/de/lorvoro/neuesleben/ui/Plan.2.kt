package de.lorvoro.neuesleben.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import de.lorvoro.neuesleben.R

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UhrzeitFeld(
    wert: String,
    label: String,
    modifier: Modifier = Modifier,
    onWahl: (String) -> Unit
) {
    // Read-only field; tapping it opens a Material 3 time picker.
    var offen by remember { mutableStateOf(false) }
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // Disabled as well as read-only, so no keyboard appears and the value changes only through
        // onWahl.
        OutlinedTextField(
            value = wert,
            onValueChange = {},
            enabled = false,
            readOnly = true,
            label = { Text(label) },
            modifier = Modifier.fillMaxWidth(),
            trailingIcon = {
                Icon(
                    Icons.Default.AccessTime,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
            },
            singleLine = true
        )
        // Overlay that catches taps. The disabled field below would ignore clicks, so this box
        // covers it fully via matchParentSize.
        Box(
            modifier = Modifier
                .matchParentSize()
                .clickable { offen = true }
        )
    }

    if (offen) {
        val teile = wert.split(":")
        // Expects "HH:mm". A missing or non-numeric part falls back to 08:00, and out-of-range
        // numbers are clamped: "25:70" opens at 23:59, "7" at 07:00.
        val startStunde = teile.getOrNull(0)?.toIntOrNull()?.coerceIn(0, 23) ?: 8
        val startMinute = teile.getOrNull(1)?.toIntOrNull()?.coerceIn(0, 59) ?: 0
        // This state lives only while the dialog is shown, so each opening starts again from the
        // current wert.
        val zeitState = rememberTimePickerState(
            initialHour = startStunde,
            initialMinute = startMinute,
            is24Hour = true
        )
        // Only confirming reports a value, zero-padded to "HH:mm" (7 and 5 give "07:05").
        // Dismissing leaves wert unchanged.
        AlertDialog(
            onDismissRequest = { offen = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        onWahl(
                            "%02d:%02d".format(
                                zeitState.hour,
                                zeitState.minute
                            )
                        )
                        offen = false
                    }
                ) { Text(stringResource(R.string.button_uebernehmen)) }
            },
            dismissButton = {
                TextButton(onClick = { offen = false }) { Text(stringResource(R.string.button_abbrechen)) }
            },
            title = { Text(label) },
            text = { TimePicker(state = zeitState) }
        )
    }
}
