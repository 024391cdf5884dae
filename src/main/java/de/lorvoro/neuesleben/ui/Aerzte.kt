/*
 * Shows a patient which doctors may see their intake times, and lets them invite a doctor, confirm
 * or decline an accepted invitation, resend or withdraw one, and end access. AerzteScreen loads
 * the list through aerzteScreenLaden into two MutableState holders, groups the entries by status
 * and draws each one with FreigabeKarte. Actions that change access first go through a
 * confirmation dialog held in `frage`; only then does `tun` call modell.arztAktion and reload. A
 * saveable `formular` flag swaps the whole screen for AerzteFormular, whose onFertig closes the
 * form and reloads. Results and action errors go to modell.meldung, while load errors stay in
 * local state and show with a retry button.
 */
package de.lorvoro.neuesleben.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import compose.icons.FeatherIcons
import compose.icons.feathericons.ArrowLeft
import de.lorvoro.neuesleben.netz.ApiFehler
import kotlinx.coroutines.launch

/** Gültigkeit einer Einladung in Tagen. */
const val EINLADUNG_TAGE = 14

/** Kurzbeschreibung des Freigabestands. */
fun aerzteDetail(warten: Int, aktiv: Int): String = when {
    // Waiting requests take precedence over active shares: warten=2, aktiv=5 gives "2 warten auf
    // Ihre Bestätigung", while warten=0, aktiv=3 gives "3 mit Freigabe". Only when both are zero
    // or less does the neutral prompt appear.
    warten == 1 -> "1 wartet auf Ihre Bestätigung"
    warten > 1 -> "$warten warten auf Ihre Bestätigung"
    aktiv > 0 -> "$aktiv mit Freigabe"
    else -> "Einnahmezeiten freigeben"
}

/**
 * Freigaben für Ärztinnen und Ärzte verwalten: einladen, bestätigen und
 * beenden. Auswahl der Medikamente, „Daten ab“ und Details öffnen sich
 * per Knopf im Portal.
 */
@Composable
fun AerzteScreen(modell: HauptModell, fertig: () -> Unit) {
    // The time zone is read at composition and passed to every date formatting call below, so all
    // dates on this screen use the setting's zone.
    val zeitzone = modell.einst.zeitzone
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // A null list means "not loaded yet", which drives the spinner. The MutableState object is
    // kept alongside the delegated var so that aerzteScreenLaden can write to it from outside this
    // function.
    val listeState = remember { mutableStateOf<List<Freigabe>?>(null) }
    var liste by listeState
    val fehlerState = remember { mutableStateOf<String?>(null) }
    var fehler by fehlerState
    // Only the form flag is saveable, so an open form survives a configuration change. The dialog
    // question and the collapsed state of earlier entries use plain remember and reset.
    var formular by rememberSaveable { mutableStateOf(false) }
    // Bestätigung vor einer Änderung: Freigabe, Name der Aktion.
    var frage by remember { mutableStateOf<Pair<Freigabe, String>?>(null) }
    // Beendete Einladungen und abgelaufene Anfragen bleiben als Übersicht
    // nachlesbar, nehmen aber nicht den Vordergrund ein.
    var frueherOffen by remember { mutableStateOf(false) }

    // A local wrapper, so the effect, the retry button, the form callback and tun all reload in
    // the same way.
    suspend fun laden() = aerzteScreenLaden(modell, listeState, fehlerState)

    // Runs in the composable's coroutine scope. On success it shows the server's "message" field,
    // falling back to "Erledigt." if that field is blank. It catches only ApiFehler: code "netz"
    // gets a fixed offline text, and any other code shows the exception message.
    fun tun(f: Freigabe, aktion: String) {
        scope.launch {
            try {
                val r = modell.arztAktion(f.id, aktion)
                modell.meldung.value = r.optString("message")
                    .ifBlank { "Erledigt." }
            } catch (e: ApiFehler) {
                modell.meldung.value = if (e.fehlercode == "netz")
                    "Dafür braucht die App Internet." else e.message
            }
            // The reload runs after both success and a caught ApiFehler, so the list shows the
            // server state even when an action was refused.
            laden()
        }
    }

    // The Unit key makes the first load run once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { laden() }

    // Im Formular landet „Zurück" im Formular – nicht gleich hinaus.
    BackHandler { if (formular) formular = false else fertig() }
    // The BackHandler above is registered before this early return, so it stays active in both
    // modes: Back closes the form first and leaves the screen only from the list. Returning here
    // keeps the list out of composition while the form is shown.
    if (formular) {
        AerzteFormular(
            modell = modell,
            onFertig = { formular = false; scope.launch { laden() } },
            onAbbruch = { formular = false },
        )
        return
    }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 24.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = fertig) {
                Icon(FeatherIcons.ArrowLeft, contentDescription = "Zurück")
            }
            Text(
                "Ärztinnen und Ärzte",
                style = MaterialTheme.typography.headlineMedium,
            )
        }
        Spacer(Modifier.height(6.dp))
        Text(
            "Sie entscheiden, wer Ihre Einnahmezeiten sehen darf. " +
                "Sie können das jederzeit beenden.",
            style = MaterialTheme.typography.bodyLarge,
        )

        Spacer(Modifier.height(10.dp))
        // Setting the flag makes the next recomposition take the early return above and show the
        // form.
        GrosserKnopf("Ärztin oder Arzt einladen") { formular = true }

        Spacer(Modifier.height(6.dp))
        // A local copy of the delegated `liste` lets the branches below smart-cast it.
        val l = liste
        // There are three display states. Both values null means loading. A set error wins even
        // over an older list, because aerzteScreenLaden keeps the old list on failure and fehler
        // is checked first. Otherwise the list is drawn.
        if (l == null && fehler == null) {
            Box(
                Modifier.fillMaxWidth().padding(24.dp),
                contentAlignment = Alignment.Center,
            ) { CircularProgressIndicator() }
        } else if (fehler != null) {
            Karte(warnung = true) {
                Text(fehler!!, style = MaterialTheme.typography.bodyLarge)
                Spacer(Modifier.height(8.dp))
                GrosserKnopf("Erneut versuchen", zweitrangig = true) {
                    // Retry reuses the normal load. A successful load clears fehler, which brings
                    // the list back.
                    scope.launch { laden() }
                }
            }
        } else if (l != null) {
            // Wartende Anfragen zuerst und hervorgehoben, dann laufende
            // Freigaben, dann offene Einladungen.
            val wartend = l.filter { it.status == "angenommen" }
            // Each group is picked by an exact status string. An entry whose status is none of the
            // three does not get a card here.
            val aktive = l.filter { it.status == "aktiv" }
            val einladungen = l.filter { it.status == "eingeladen" }
            // Earlier entries are chosen by the `offen` flag, not by status, so this group is
            // independent of the three status filters above.
            val fruehere = l.filter { !it.offen }

            // Cards appear as waiting, then active, then invited. Confirm, decline and end only
            // set `frage`, which opens the dialog. "erneut" calls tun directly, with no question
            // asked. The portal callback opens this entry's page under /aerzte/{id}.
            for (f in wartend + aktive + einladungen) {
                FreigabeKarte(
                    f,
                    zeitzone,
                    { frage = f to "freigeben" },      // warten: Bestätigungspflicht
                    { frage = f to "nicht_freigeben" },
                    { frage = f to "beenden" },
                    { tun(f, "erneut") },
                    { aerzteOeffnen(ctx, modell, "/aerzte/${f.id}") },
                )
            }
            // Only the three open groups are checked, so a list that holds only earlier entries
            // still shows this empty note above the collapsed section.
            if (wartend.isEmpty() && aktive.isEmpty() && einladungen.isEmpty()) {
                Karte { Text("Noch keine Freigaben oder Einladungen.") }
            }

            // Beendetes und Abgelaufenes klappt sich zu.
            if (fruehere.isNotEmpty()) {
                Spacer(Modifier.height(6.dp))
                // The header shows the count and a ▸/▾ marker, and tapping it toggles
                // `frueherOffen`; for example, 3 earlier entries that are collapsed read "(3) ▸".
                Text(
                    "Frühere Einladungen und Freigaben (${fruehere.size})" +
                        if (frueherOffen) " ▾" else " ▸",
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { frueherOffen = !frueherOffen }
                        .padding(vertical = 8.dp),
                    style = MaterialTheme.typography.titleMedium,
                )
                if (frueherOffen) {
                    Karte(innen = 0.dp) {
                        // The date falls back from the end date to the release date, then to the
                        // acceptance date, then to the invitation date. So an ended share shows
                        // when it ended, and an invitation that was never accepted shows when it
                        // was sent. The call count is appended only when aufrufe > 0. `letzte` is
                        // true only for the last row.
                        fruehere.forEachIndexed { i, f ->
                            Zeile(
                                zeit = "",
                                titel = f.name,
                                detail = f.email + " · " + f.statusText +
                                    " am " + Texte.datum(
                                        f.beendetAm ?: f.freigegebenAm
                                            ?: f.angenommenAm ?: f.eingeladenAm,
                                        zeitzone,
                                    ) +
                                    if (f.aufrufe > 0)
                                        " · " + aufrufText(f) else "",
                                detailZeilen = 2,
                                letzte = i == fruehere.lastIndex,
                            )
                        }
                    }
                }
            }
        }

        Spacer(Modifier.height(10.dp))
        Karte {
            Text("Mehr im Portal",
                style = MaterialTheme.typography.titleMedium)
            Text(
                "Einzelne Medikamente abwählen, „Daten ab" +
                    "“ festlegen und jeden Aufruf einzeln sehen: " +
                    "im Portal unter Ärztinnen und Ärzte.",
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(6.dp))
            // This opens the general overview path, unlike the per-entry path the cards use.
            GrosserKnopf("Im Portal öffnen", zweitrangig = true) {
                aerzteOeffnen(ctx, modell, "/aerzte")
            }
        }
        Spacer(Modifier.height(16.dp))
    }

    // Freigeben, Nicht freigeben und Beenden fragen vorher nach und
    // benennen die Wirkung.
    frage?.let { (f, aktion) ->
        val (titel, text, knopf) = when {
            // Branches are checked in order: the action name first, then the status. This way the
            // single action "beenden" gets different wording for an invitation than for a running
            // share.
            aktion == "freigeben" -> Triple(
                "Daten freigeben?",
                "${f.name} (${f.email}) sieht dann Ihre Medikamente, " +
                    "Einnahmezeiten und – wenn freigegeben – " +
                    "Messwerte und kann sie als PDF speichern. " +
                    "Sie können das jederzeit beenden.",
                "Daten freigeben",
            )
            // Declining sends "nicht_freigeben". The text tells the user that a new invitation is
            // needed for any later share.
            aktion == "nicht_freigeben" -> Triple(
                "Nicht freigeben?",
                "Die Einladung an ${f.name} wird beendet. Es wurden " +
                    "keine Daten gezeigt. Für eine Freigabe müssten Sie " +
                    "erneut einladen.",
                "Nicht freigeben",
            )
            // An invitation that was only sent ("eingeladen") is described as withdrawing the
            // link. Any other status falls to "Zugriff beenden". Both send the same "beenden"
            // action.
            f.status == "eingeladen" -> Triple(
                "Einladung zurückziehen?",
                "Der Link in der E-Mail an ${f.email} funktioniert dann nicht mehr.",
                "Zurückziehen",
            )
            else -> Triple(
                "Zugriff beenden?",
                "${f.name} sieht Ihre Daten dann sofort nicht mehr. " +
                    "Ein schon gespeichertes PDF bleibt bei der Praxis. " +
                    "Für eine neue Freigabe müssen Sie erneut einladen.",
                "Zugriff beenden",
            )
        }
        // onZuruecknehmen clears frage before calling tun, so the dialog closes at once. The action
        // is sent for the Freigabe captured when the button was pressed.
        ZuruecknehmenDialog(
            titel = titel,
            text = text,
            onAbbruch = { frage = null },
            knopf = knopf,
            onZuruecknehmen = { frage = null; tun(f, aktion) },
        )
    }
}

/** Das laden() des Bildschirms für die Teile, die Liste und Fehler als Zustand halten. */
internal suspend fun aerzteScreenLaden(
    modell: HauptModell,
    listeState: MutableState<List<Freigabe>?>,
    fehlerState: MutableState<String?>,
) {
    // On success the list is replaced and any earlier error is cleared. On ApiFehler the list is
    // left as it was and only the error text is set. Other exception types are not caught and
    // propagate to the caller's coroutine.
    try {
        listeState.value = modell.aerzte()
        fehlerState.value = null
    } catch (e: ApiFehler) {
        // Offline ("netz") is checked before HTTP 404, which is read as a server that lacks this
        // endpoint and points the user to the portal. Every other error shows its own message.
        fehlerState.value = if (e.fehlercode == "netz")
            "Zum Anzeigen der Freigaben braucht die App Internet."
        else if (e.httpCode == 404)
            "Der Server kennt diese Funktion noch nicht. " +
                "Bitte nutzen Sie vorerst das Portal."
        else e.message
    }
}

/**
 * Builds the address by plain string concatenation of the server setting and a path that starts
 * with "/". No separator is added or removed.
 */
private fun aerzteOeffnen(
    kontext: Context,
    modell: HauptModell,
    pfad: String,
) {
    // Hands the URL to whichever app handles ACTION_VIEW, using the composition's context.
    kontext.startActivity(
        Intent(
            Intent.ACTION_VIEW,
            Uri.parse(modell.einst.server + pfad),
        ),
    )
}

/**
 * Draws one entry by its status. "angenommen" gets a highlighted card with confirm and decline.
 * "aktiv" gets a summary with portal and end buttons. Every other status uses the invitation
 * layout with resend and withdraw. All callbacks default to doing nothing, so callers can pass
 * only the ones they need.
 */
@Composable
fun FreigabeKarte(
    f: Freigabe,
    zone: String,
    onFreigeben: () -> Unit = {},
    onNichtFreigeben: () -> Unit = {},
    onBeenden: () -> Unit = {},
    onErneut: () -> Unit = {},
    onPortal: () -> Unit = {},
) {
    val cs = MaterialTheme.colorScheme
    // The else branch catches every status other than "angenommen" and "aktiv". AerzteScreen
    // passes only "eingeladen" entries to it.
    when (f.status) {
        "angenommen" -> Karte(hervorgehoben = true) {
            Kicker("Wartet auf Ihre Bestätigung", farbe = cs.tertiary)
            Spacer(Modifier.height(4.dp))
            Text(f.name, style = MaterialTheme.typography.titleLarge)
            Text(f.email, color = cs.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(6.dp))
            Text(
                "Diese Person hat Ihre Einladung angenommen und sieht " +
                    "bisher nichts. Bitte prüfen Sie Name und Adresse. " +
                    "Erst wenn Sie freigeben, sieht sie Ihre Daten. Sie " +
                    "kann die Ansicht dann auch als PDF speichern; eine " +
                    "solche Kopie bleibt bei ihr, auch wenn Sie die " +
                    "Freigabe später beenden.",
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(8.dp))
            GrosserKnopf("Daten freigeben") { onFreigeben() }
            GrosserKnopf("Nicht freigeben", zweitrangig = true) {
                onNichtFreigeben()
            }
        }
        "aktiv" -> Karte {
            Text(f.name, style = MaterialTheme.typography.titleLarge)
            Text(f.email, color = cs.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.Top) {
                StatusPille(
                    "Freigegeben",
                    farbe = cs.primaryContainer,
                    textFarbe = cs.onPrimaryContainer,
                )
            }
            // With sichtbar=3, anzahl=5 and kuenftige true, the following line reads "3 von 5
            // Medikamenten und Aufgaben, auch künftige".
            Spacer(Modifier.height(8.dp))
            // Die Übersicht zeigt, was jetzt sichtbar ist; geändert wird
            // die Auswahl im Portal.
            Text(
                f.sichtbar.toString() + " von " + f.anzahl +
                    " Medikamenten und Aufgaben" +
                    if (f.kuenftige) ", auch künftige" else "",
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                if (f.messwerte) "Messwerte sind freigegeben"
                else "Keine Messwerte",
                style = MaterialTheme.typography.bodyMedium,
            )
            // A null abDatum means no start limit, shown as the whole history. Otherwise the date
            // is formatted with Texte.euro.
            Text(
                if (f.abDatum != null) "Daten ab " + Texte.euro(f.abDatum)
                else "Ganze Historie",
                style = MaterialTheme.typography.bodyMedium,
            )
            // The release time line appears only when freigegebenAm is set.
            f.freigegebenAm?.let {
                Text("Freigegeben am " + Texte.datumZeit(it, zone) + " Uhr",
                    style = MaterialTheme.typography.bodyMedium)
            }
            // The call count in brackets is shown only once a last view exists. Without one, the
            // card says it has not been viewed.
            Text(
                if (f.zuletztAngesehen != null)
                    "Zuletzt angesehen: " +
                        Texte.datumZeit(f.zuletztAngesehen, zone) +
                        " Uhr (" + aufrufText(f) + ")"
                else "Bisher nicht angesehen.",
                color = cs.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(8.dp))
            GrosserKnopf("Auswahl im Portal ändern", zweitrangig = true) {
                onPortal()
            }
            GrosserKnopf("Zugriff beenden", leise = true) {
                onBeenden()
            }
        }
        else -> Karte {
            Text(f.name, style = MaterialTheme.typography.titleLarge)
            Text(f.email, color = cs.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.Top) {
                StatusPille("Einladung verschickt")
            }
            Spacer(Modifier.height(8.dp))
            // The validity is only stated, using EINLADUNG_TAGE. No expiry is computed or checked
            // here.
            Text(
                "Eingeladen am " + Texte.datumZeit(f.eingeladenAm, zone) +
                    " Uhr. Der Link gilt $EINLADUNG_TAGE Tage.",
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(8.dp))
            GrosserKnopf("Erneut senden", zweitrangig = true) {
                onErneut()
            }
            // Withdraw uses the same onBeenden callback as ending access. In AerzteScreen this
            // opens the dialog with the withdraw wording, because the status is "eingeladen".
            GrosserKnopf("Zurückziehen", leise = true) {
                onBeenden()
            }
        }
    }
}

/** „5 Aufrufe, davon 2 als PDF“ */
fun aufrufText(f: Freigabe): String {
    // The singular is used only for exactly one call. aufrufe=1, pdf=0 gives "1 Aufruf", and
    // aufrufe=0 gives "0 Aufrufe". The PDF part is added only when pdf > 0.
    val n = if (f.aufrufe == 1) "1 Aufruf" else "${f.aufrufe} Aufrufe"
    return n + if (f.pdf > 0) ", davon ${f.pdf} als PDF" else ""
}

// Einwilligungstext im Einladungsformular.
const val ARZT_EINWILLIGUNG = "Ich willige ausdrücklich ein, " +
    "dass die ausgewählten Gesundheitsdaten der eingeladenen " +
    "Person angezeigt werden, sobald ich die Freigabe bestätigt habe. " +
    "Ich kann das jederzeit beenden. Siehe Datenschutzerklärung."

/**
 * Ärztin oder Arzt einladen. Die Adresse wird hier nur grob geprüft.
 */
@Composable
fun AerzteFormular(
    modell: HauptModell,
    onFertig: () -> Unit,
    onAbbruch: () -> Unit,
) {
    val ctx = LocalContext.current
    val farben = MaterialTheme.colorScheme
    val scope = rememberCoroutineScope()
    // The plan's tasks are collected only to decide whether to add the note that the plan is still
    // empty.
    val aufgaben by modell.aufgaben.collectAsStateWithLifecycle()
    // Input fields use rememberSaveable, so they survive rotation while the form is shown. They
    // are dropped once the form leaves composition, so reopening it starts empty.
    var email by rememberSaveable { mutableStateOf("") }
    var name by rememberSaveable { mutableStateOf("") }
    var angabe by rememberSaveable { mutableStateOf("") }
    // Messwerte bleiben zunächst aus.
    var messwerte by rememberSaveable { mutableStateOf(false) }
    var einwilligung by rememberSaveable { mutableStateOf(false) }
    var fehler by remember { mutableStateOf<String?>(null) }
    // `laeuft` is true while a send request runs. It disables the button and changes its label.
    var laeuft by remember { mutableStateOf(false) }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("Ärztin oder Arzt einladen",
            style = MaterialTheme.typography.headlineMedium)
        Text(
            "Die eingeladene Person bekommt eine E-Mail mit Ihrem Namen " +
                "und dem Namen der App, aber ohne Medikamente und Zeiten. " +
                "Bitte prüfen Sie die Adresse genau. Nimmt die Person an, " +
                "bekommen Sie eine E-Mail und entscheiden dann noch einmal, " +
                "ob Sie Ihre Daten freigeben. Vorher sieht sie nichts.",
            style = MaterialTheme.typography.bodyMedium,
        )

        OutlinedTextField(
            value = email, onValueChange = { email = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("E-Mail-Adresse") },
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Email),
            singleLine = true,
        )
        OutlinedTextField(
            value = name, onValueChange = { name = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Name") },
            supportingText = { Text("Damit Sie die Person in der Übersicht erkennen.") },
            singleLine = true,
        )
        // If profilName is null, the supporting text shows empty quotes instead of a name.
        OutlinedTextField(
            value = angabe, onValueChange = { angabe = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Angabe zu Ihnen") },
            supportingText = {
                Text("Die Praxis sieht Ihren Namen „" +
                    (modell.einst.profilName ?: "") + "“ und " +
                    "diese Angabe, zum Beispiel Ihr Geburtsdatum. " +
                    "So kann sie Sie zuordnen.")
            },
            singleLine = true,
        )

        Text("Was sichtbar wird",
            style = MaterialTheme.typography.titleMedium)
        Text(
            "Alle Medikamente und Aufgaben in Ihrem Plan, auch künftige, " +
                "mit ganzer Historie. Einzelne abwählen oder „Daten ab" +
                "“ festlegen können Sie im Portal." +
                if (aufgaben.isEmpty()) " Noch ist nichts im Plan eingetragen " +
                    "– was Sie später anlegen, ist dann automatisch sichtbar."
                else "",
            style = MaterialTheme.typography.bodyMedium,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Switch(
                checked = messwerte,
                onCheckedChange = { messwerte = it },
            )
            Spacer(Modifier.width(8.dp))
            Column {
                Text("Messwerte mit Notizen freigeben")
                Text(
                    "Zum Beispiel Blutdruck, Gewicht, Ausscheidung.",
                    color = farben.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }

        // Sending needs the consent switch to be on. The read link opens the server's /datenschutz
        // page in a viewer app.
        EinwilligungZeile(
            an = einwilligung,
            aendern = { einwilligung = it },
            text = ARZT_EINWILLIGUNG,
            lesen = {
                ctx.startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse(modell.einst.server + "/datenschutz")))
            },
        )

        Text(
            // Ein gespeichertes PDF bleibt auch nach dem Beenden bei der Person.
            "Die Person kann die freigegebene Ansicht auch als PDF " +
                "speichern, zum Beispiel für die Patientenakte. Eine " +
                "solche Kopie bleibt bei ihr, auch wenn Sie die Freigabe " +
                "beenden. Neues Leben prüft nicht, ob die Person wirklich " +
                "Ärztin oder Arzt ist. Bitte laden Sie nur Menschen ein, " +
                "die Sie kennen.",
            color = farben.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )

        fehler?.let { Text(it, color = farben.error,
            style = MaterialTheme.typography.bodyLarge) }

        GrosserKnopf(
            if (laeuft) "Bitte warten …" else "Einladung senden",
            aktiv = !laeuft,
        ) {
            // Each press clears the previous error first, so only the result of this attempt is
            // shown.
            fehler = null
            val em = email.trim()
            when {
                !(em.contains("@") && em.substringAfter("@").contains(".")) ->
                    fehler = "Bitte eine gültige E-Mail-Adresse eingeben."
                // Consent is checked only once the address passes, so at most one error shows at a
                // time.
                !einwilligung ->
                    fehler = "Bitte bestätigen Sie die Einwilligung – " +
                        "ohne sie können wir niemanden einladen."
                else -> {
                    // `laeuft` is set before the coroutine starts, so the button is disabled at
                    // once and a second tap cannot start another request.
                    laeuft = true
                    scope.launch {
                        try {
                            // Sends the trimmed address, name and note together with the
                            // measurement switch. `drittland` is always true from this form.
                            val r = modell.einladen(
                                em, name.trim(), angabe.trim(),
                                messwerte, drittland = true,
                            )
                            modell.meldung.value = r.optString("message")
                                .ifBlank { "Einladung wurde verschickt." }
                            // onFertig is called only after success. In AerzteScreen it closes the
                            // form and reloads the list. On failure the form stays open with the
                            // error.
                            onFertig()
                        } catch (e: ApiFehler) {
                            // Offline and server validation errors get their own texts. Any other
                            // code shows the exception message.
                            fehler = when (e.fehlercode) {
                                "netz" -> "Dafür braucht die App Internet."
                                "validation" ->
                                    "Das hat der Server nicht angenommen. " +
                                        "Stimmt die E-Mail-Adresse?"
                                else -> e.message
                            }
                        } finally {
                            // The finally block resets the flag after both success and a caught
                            // error, so the button is enabled again for another try.
                            laeuft = false
                        }
                    }
                }
            }
        }
        // Cancel only closes the form and does not reload the list.
        GrosserKnopf("Abbrechen", leise = true) { onAbbruch() }
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Hervorgehobener Hinweis auf Freigaben, die auf Ihre Bestätigung warten.
 */
@Composable
fun ArztWartetKarte(anzahl: Int, onPruefen: () -> Unit) {
    // The text switches on anzahl: 1 gives "Eine Praxis hat …", and any other number n gives "n
    // Praxen haben …". The button only calls onPruefen.
    Karte(hervorgehoben = true) {
        Kicker(
            "Wartet auf Ihre Bestätigung",
            farbe = MaterialTheme.colorScheme.tertiary,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            if (anzahl == 1)
                "Eine Praxis hat Ihre Einladung angenommen"
            else "$anzahl Praxen haben Ihre Einladung angenommen",
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            "Noch sind keine Daten sichtbar. Bitte prüfen Sie Name " +
                "und Adresse und entscheiden Sie dann, ob Sie Ihre " +
                "Daten freigeben.",
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(10.dp))
        GrosserKnopf("Jetzt prüfen") { onPruefen() }
    }
}
