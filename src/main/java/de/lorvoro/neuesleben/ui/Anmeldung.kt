/*
 * Renders the sign-in and sign-up form as one Compose screen, where a two-part toggle only shows
 * or hides fields while all typed values stay in remembered state. The main button checks input
 * locally in a fixed order and, only when every check passes, launches anmeldenAktion with the
 * field values plus setter lambdas. Those lambdas are how the coroutine writes back the mode,
 * hint, error, unconfirmed and busy flags. The stored email, password and remember setting are
 * read from modell.einst once, and the switch writes straight back to it. EinwilligungZeile draws
 * the consent row used during sign-up.
 */
package de.lorvoro.neuesleben.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun AnmeldungScreen(modell: HauptModell) {
    // registrieren picks sign-up mode, and the remaining flags decide which fields, messages and
    // extra buttons appear.
    var registrieren by remember { mutableStateOf(false) }
    // Stored values are read only on first composition, so later changes to modell.einst do not
    // overwrite what the user has typed; a null stored value gives an empty field.
    var email by remember { mutableStateOf(modell.einst.gemerkteEmail ?: "") }
    var pw by remember { mutableStateOf(modell.einst.gemerktesPasswort ?: "") }
    var merken by remember { mutableStateOf(modell.einst.zugangMerken) }
    // One flag serves both password fields, so the toggle on the first field also reveals or hides
    // the repeat field.
    var pwSichtbar by remember { mutableStateOf(false) }
    var pwWiederholung by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var fehler by remember { mutableStateOf<String?>(null) }
    var hinweis by remember { mutableStateOf<String?>(null) }
    // laeuft disables the main button and changes its label; only the callback given to
    // anmeldenAktion clears it again.
    var laeuft by remember { mutableStateOf(false) }
    // Only anmeldenAktion sets this, through its callback, and it stays set until that callback
    // changes it.
    var unbestaetigt by remember { mutableStateOf(false) }
    var einwilligung by remember { mutableStateOf(false) }
    // Coroutines launched from this scope are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Spacer(Modifier.height(24.dp))
        Text("Neues Leben", style = MaterialTheme.typography.headlineLarge)
        Kicker("Medikamentenplan · Pünktlich erinnert. Gut begleitet.")

        Spacer(Modifier.height(8.dp))
        SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
            // Switching tabs clears fehler but leaves hinweis visible. Name, pwWiederholung and the consent
            // state also survive a switch.
            SegmentedButton(
                selected = !registrieren,
                onClick = { registrieren = false; fehler = null },
                shape = SegmentedButtonDefaults.itemShape(0, 2, MaterialTheme.shapes.medium),
                label = { Text("Anmelden") }
            )
            SegmentedButton(
                selected = registrieren,
                onClick = { registrieren = true; fehler = null },
                shape = SegmentedButtonDefaults.itemShape(1, 2, MaterialTheme.shapes.medium),
                label = { Text("Neues Konto") }
            )
        }

        // The name field is hidden in sign-in mode, but its remembered value is kept for a later
        // switch back.
        if (registrieren) {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { Text("Ihr Name") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
        }
        OutlinedTextField(
            value = email,
            onValueChange = { email = it.trim() },
            label = { Text("E-Mail-Adresse") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = pw,
            onValueChange = { pw = it },
            label = { Text(if (registrieren) "Passwort (mind. 10 Zeichen)" else "Passwort") },
            singleLine = true,
            visualTransformation = if (pwSichtbar) VisualTransformation.None else PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            trailingIcon = {
                IconButton(onClick = { pwSichtbar = !pwSichtbar }) {
                    Text(if (pwSichtbar) "Verbergen" else "Zeigen")
                }
            },
            modifier = Modifier.fillMaxWidth()
        )
        if (registrieren) {
            OutlinedTextField(
                value = pwWiederholung,
                onValueChange = { pwWiederholung = it },
                label = { Text("Passwort wiederholen") },
                singleLine = true,
                visualTransformation = if (pwSichtbar) VisualTransformation.None else PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                modifier = Modifier.fillMaxWidth()
            )
            EinwilligungZeile(
                an = einwilligung,
                aendern = { einwilligung = it },
                lesen = {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(modell.einst.server + "/datenschutz")))
                }
            )
            Text(
                "Neues Leben ist eine Erinnerungshilfe. Es dient nicht der Diagnose oder " +
                    "Behandlung und ist kein Notrufsystem. Im Notfall 112.",
                style = MaterialTheme.typography.bodyMedium
            )
        }
        if (!registrieren) {
            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Login merken (E-Mail und Passwort)", Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
                // The setting is written as soon as the switch moves, before any sign-in attempt,
                // so the choice persists even if the user never submits.
                Switch(checked = merken, onCheckedChange = {
                    merken = it
                    modell.einst.zugangMerken = it
                    if (!it) modell.einst.gemerktesPasswort = null   // E-Mail bleibt, Passwort geht
                })
            }
        }
        // An error and a hint can show together, because a tab switch clears only fehler.
        fehler?.let { Text(it, style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.error) }
        hinweis?.let { Text(it, style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.primary) }

        GrosserKnopf(
            text = if (laeuft) "Bitte warten …" else if (registrieren) "Konto anlegen" else "Anmelden",
            aktiv = !laeuft,
            onClick = {
                fehler = null; hinweis = null
                when {
                    // The first failing check wins. In sign-up mode with a blank name and
                    // mismatched passwords, only the name message appears. The blank email or
                    // password check applies in both modes.
                    email.isBlank() || pw.isBlank() ->
                        fehler = "Bitte E-Mail-Adresse und Passwort eingeben."
                    registrieren && name.isBlank() ->
                        fehler = "Bitte Ihren Namen eingeben."
                    registrieren && pw != pwWiederholung ->
                        fehler = "Die beiden Passwörter sind nicht gleich."
                    registrieren && !einwilligung ->
                        fehler = "Bitte setzen Sie den Haken bei der Einwilligung."
                    else -> {
                        // laeuft is set before launching, so the next recomposition disables the
                        // button even before the coroutine starts. The arguments are positional
                        // and must match anmeldenAktion's parameter order.
                        laeuft = true
                        scope.launch { anmeldenAktion(modell, registrieren, { registrieren = it }, email, pw, name, { hinweis = it }, merken, { fehler = it }, { unbestaetigt = it }, { laeuft = it }) }
                    }
                }
            }
        )

        // The resend button shows only in sign-in mode. Switching to sign-up hides it without
        // resetting unbestaetigt, so it returns when switching back.
        if (unbestaetigt && !registrieren) {
            // Bestätigungslink erneut anfordern
            GrosserKnopf(
                text = "Bestätigungs-E-Mail erneut senden",
                zweitrangig = true,
                onClick = {
                    scope.launch {
                        // This sends the email as it is at press time, with no local blank check,
                        // unlike the forgotten-password button.
                        bestaetigungSenden(modell, email, { hinweis = it }, { fehler = it })
                    }
                }
            )
        }

        if (!registrieren) {
            GrosserKnopf(
                text = "Passwort vergessen",
                leise = true,
                onClick = {
                    if (email.isBlank()) { fehler = "Bitte oben die E-Mail-Adresse eingeben." }
                    else scope.launch { passwortVergessen(modell, email, { hinweis = it }, { fehler = it }) }
                }
            )
        }
    }
}

/**
 * A const string, used as the default text for EinwilligungZeile.
 */
const val EINWILLIGUNG_REGISTRIERUNG =
    "Ich bin mindestens 18 Jahre alt, habe die Datenschutzerklärung gelesen und willige " +
    "ausdrücklich ein, dass Neues Leben meine Gesundheitsdaten zur Erinnerung, zur " +
    "Benachrichtigung bei fehlender Bestätigung und zur Anzeige meines Verlaufs verarbeitet. " +
    "Ich kann das jederzeit widerrufen, indem ich mein Konto lösche."

/**
 * Stateless consent row: the caller owns the checked value and updates it through aendern, so the
 * row shows whatever the caller passes in.
 */
@Composable
fun EinwilligungZeile(
    an: Boolean,
    aendern: (Boolean) -> Unit,
    text: String = EINWILLIGUNG_REGISTRIERUNG,
    lesen: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The whole row is clickable and reports the negated current value, so tapping the text
        // toggles consent just like the checkbox.
        Row(
            Modifier.fillMaxWidth().clickable { aendern(!an) },
            verticalAlignment = Alignment.Top
        ) {
            Checkbox(checked = an, onCheckedChange = aendern)
            // The top padding moves the text down so its first line sits level with the checkbox
            // inside its touch area.
            Text(
                text, Modifier.weight(1f).padding(top = 12.dp),
                style = MaterialTheme.typography.bodyMedium
            )
        }
        // The reading action is a separate button outside the clickable row, so opening the
        // privacy page never toggles consent.
        TextButton(onClick = lesen) { Text("Datenschutzerklärung lesen") }
    }
}
