package de.lorvoro.neuesleben.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

@Composable
fun DatumFeld(iso: String, label: String, optional: Boolean = false, onWahl: (String) -> Unit) {
    var offen by remember { mutableStateOf(false) }
    Box(Modifier.fillMaxWidth()) {
        // Disabled so the field never takes focus or opens the keyboard.
        OutlinedTextField(
            value = if (iso.isBlank()) "" else Texte.euro(iso),
            onValueChange = {}, modifier = Modifier.fillMaxWidth(), enabled = false, readOnly = true,
            label = { Text(label) }, placeholder = { if (optional) Text("kein Ende") },
            trailingIcon = { Icon(Icons.Default.DateRange, null) }, singleLine = true)
        // Deckt das gesperrte Feld ab, damit ein Tippen den Dialog öffnet
        Box(Modifier.matchParentSize().clickable { offen = true })
    }
    if (offen) {
        val start = try {
            // Midnight in UTC, because the picker holds dates as UTC millis. A blank or
            // unparseable value gives null, so nothing is preselected.
            LocalDate.parse(iso).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        } catch (e: Exception) {
            null
        }
        // Created only while the dialog is open, so each opening starts again from the current
        // value.
        val pst = rememberDatePickerState(initialSelectedDateMillis = start)
        DatePickerDialog(onDismissRequest = { offen = false }, confirmButton = {
            TextButton(onClick = {
                pst.selectedDateMillis?.let { onWahl(Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate().toString()) }
                offen = false
            }) { Text("Wählen") }
        }, dismissButton = {
            Row {
                // An empty string means no end. The field then shows the "kein Ende" placeholder.
                if (optional) TextButton(onClick = { onWahl(""); offen = false }) { Text("Ohne Ende") }
                TextButton(onClick = { offen = false }) { Text("Abbrechen") }
            }
        }) { DatePicker(state = pst, showModeToggle = true) }
    }
}

@Composable
fun ErklaerungDialog(titel: String, erklaerung: String, onWeiter: () -> Unit) {
    // Dismissing counts as continuing, because both use the same callback.
    Dialog(onDismissRequest = onWeiter) {
        Card(shape = RoundedCornerShape(20.dp)) {
            Column(Modifier.verticalScroll(rememberScrollState()).padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(titel, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
                // A blank line separates paragraphs, and each becomes its own Text.
                erklaerung.split("\n\n").forEach { Text(it, style = MaterialTheme.typography.bodyMedium) }
                Row(Modifier.fillMaxWidth()) {
                    Spacer(Modifier.weight(1f))
                    Button(onClick = onWeiter, shape = RoundedCornerShape(14.dp)) { Text("los") }
                }
            }
        }
    }
}
