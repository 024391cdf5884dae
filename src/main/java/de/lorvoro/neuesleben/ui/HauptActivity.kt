/*
 * Hosts the app's Compose interface and links it to the activity lifecycle. onCreate initialises
 * Container, then sets the themed content: the main surface and the update dialog above it.
 * onStart runs on every return to the foreground, refreshes local time, checks for updates and,
 * when signed in, starts a sync. AppOberflaeche shows only the login screen until HauptModell
 * reports a sign-in, then a tab scaffold whose snackbar is driven by vm.meldung. RechteErklaerung
 * and the screens that take onBenachrichtigungsrecht request notification permission through a
 * callback that leads back to benachrichtigungsrechtAnfordern on the activity.
 */
package de.lorvoro.neuesleben.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import de.lorvoro.neuesleben.Aktualisierung
import de.lorvoro.neuesleben.daten.Container
import de.lorvoro.neuesleben.erinnerung.Benachrichtigungen
import de.lorvoro.neuesleben.netz.Sync
import kotlinx.coroutines.launch
import android.app.Activity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle

class HauptActivity : ComponentActivity() {

    // Fragt ab Android 13 nach dem Benachrichtigungsrecht; das Ergebnis wird nicht ausgewertet.
    private val rechtAnfrage: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    /**
     * enableEdgeToEdge comes before super.onCreate, and Container.init must finish before
     * setContent, because the composables read Container.einst, for example in RechteErklaerung.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        Container.init(this)

        setContent {
            Thema {
                AppOberflaeche(
                    onBenachrichtigungsrecht = ::benachrichtigungsrechtAnfordern
                )
                AktualisierungsDialog()
            }
        }
    }

    /**
     * This runs each time the activity becomes visible again, so the update check and the sync
     * repeat on every return, not once per launch.
     */
    override fun onStart() {
        super.onStart()
        Ortszeit.auffrischen()
        Benachrichtigungen.vollbildHinweisAufraeumen(this)
        // Runs in lifecycleScope, so the check is cancelled if the activity is destroyed while it
        // is still running.
        lifecycleScope.launch { Aktualisierung.pruefen(this@HauptActivity) }
        if (Container.einst.angemeldet) Sync.anstossen(this)
    }

    /**
     * Runtime notification permission exists only from API 33. Below that, or once it is granted,
     * the user goes straight to the app's notification settings. The launcher callback is empty,
     * so a denial triggers no follow-up.
     */
    fun benachrichtigungsrechtAnfordern() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            rechtAnfrage.launch(Manifest.permission.POST_NOTIFICATIONS)
            return
        }
        // Schon erteilt (oder älter): direkt ins Betriebssystem
        startActivity(
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
        )
    }
}

/**
 * Der Haupt-Inhalt der App (Gerüst + Reiter), verdrahtet gegen
 * den [HauptModell]; vor der Anmeldung nur der Anmeldebildschirm.
 */
@Composable
fun AppOberflaeche(onBenachrichtigungsrecht: () -> Unit) {
    // viewModel() takes its owner from the composition, here the activity, so all tabs share one
    // HauptModell that survives recomposition and configuration changes.
    val vm: HauptModell = viewModel()
    val angemeldet by vm.angemeldet.collectAsStateWithLifecycle()

    val dunkel by ThemaModus.dunkel.collectAsStateWithLifecycle()
    val view = LocalView.current
    val farbe = MaterialTheme.colorScheme
    // Runs after every successful recomposition, so the status and navigation bar icons follow a
    // change of the dark setting: light icons only when dunkel is false. It does nothing when the
    // view context is not an Activity.
    SideEffect {
        val fenster = (view.context as? Activity)?.window
            ?: return@SideEffect
        WindowCompat.getInsetsController(fenster, view)
            .isAppearanceLightStatusBars = !dunkel
        WindowCompat.getInsetsController(fenster, view)
            .isAppearanceLightNavigationBars = !dunkel
    }

    // The early return means RechteErklaerung, the tabs and the snackbar are composed only after
    // sign-in.
    if (!angemeldet) {
        AnmeldungScreen(vm)
        return
    }

    // Nach der Anmeldung einmalig die Benachrichtigungs-Erlaubnis
    // erklären.
    RechteErklaerung(onBenachrichtigungsrecht)

    // rememberSaveable keeps the selected tab across rotation and state restore; HEUTE is only the
    // starting value.
    var reiter by rememberSaveable { mutableStateOf(Reiter.HEUTE) }
    val sprung by vm.sprungAerzte.collectAsStateWithLifecycle()
    // Keyed on sprung, it switches to MEHR only when the value turns true. Nothing here resets
    // sprung, so a second jump needs the flag to become false and then true again.
    LaunchedEffect(sprung) {
        if (sprung) reiter = Reiter.MEHR
    }
    val snackbar = remember { SnackbarHostState() }
    val meldung by vm.meldung.collectAsStateWithLifecycle()
    // showSnackbar suspends until the message is dismissed or times out, and only then is meldung
    // cleared. The effect then restarts with null and does nothing.
    LaunchedEffect(meldung) {
        meldung?.let {
            snackbar.showSnackbar(it)
            vm.meldung.value = null
        }
    }

    // With edge-to-edge, the safeDrawing insets make the innen padding clear the system bars and
    // cutouts, while imePadding raises the content above the keyboard.
    Scaffold(
        // Tastatur-sicher: hebt die ganze Oberfläche über die
        // Tastatur.
        modifier = Modifier.imePadding(),
        bottomBar = {
            Navigationsleiste(
                aktiv = reiter,
                onWahl = { reiter = it },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
        containerColor = farbe.background,
        contentWindowInsets = WindowInsets.safeDrawing,
    ) { innen ->
        Box(Modifier.padding(innen).fillMaxSize()) {
            // Only the selected tab's screen stays in composition. When the user switches tabs,
            // the plain remember state inside the old screen is lost.
            when (reiter) {
                Reiter.HEUTE -> HeuteScreen(
                    modell = vm,
                    snackbar = snackbar,
                    onBenachrichtigungsrecht =
                        onBenachrichtigungsrecht,
                )
                Reiter.PLAN -> PlanScreen(vm)
                Reiter.VERLAUF -> VerlaufScreen(vm)
                Reiter.TREUE -> TreueScreen(vm)
                Reiter.MEHR -> MehrScreen(
                    vm,
                    onBenachrichtigungsrecht,
                )
            }
        }
    }
}

/** Meldet eine verfügbare Update-Version. „Jetzt laden" lädt sie;
 *  „Später" legt sie zurück. Während des Ladens zeigt er den
 *  Fortschritt, bei einem Fehler dessen Text. */
@Composable
fun AktualisierungsDialog() {
    // The dialog follows the Aktualisierung state machine: Verfuegbar, Laedt and Fehler each show
    // a dialog, and every other state shows nothing.
    val zustand = Aktualisierung.zustand.collectAsStateWithLifecycle().value
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    when (zustand) {
        is Aktualisierung.Zustand.Verfuegbar -> AlertDialog(
            onDismissRequest = { Aktualisierung.spaeter() },
            title = { Text("Neue Version ${zustand.angebot.versionName}") },
            text = {
                Text(
                    "Eine neuere Version von Neues Leben ist verfügbar" +
                        (if (zustand.angebot.groesse > 0)
                            " (${zustand.angebot.groesse / (1024 * 1024)} MB)"
                        else "") +
                        ". Jetzt laden und installieren? Ihre Daten " +
                        "bleiben erhalten."
                )
            },
            confirmButton = {
                Button(
                    shape = MaterialTheme.shapes.medium,
                    onClick = {
                        scope.launch {
                            // The scope belongs to AktualisierungsDialog, not to this branch. The
                            // download keeps running when the state moves to Laedt and this dialog
                            // disappears.
                            Aktualisierung.laden(
                                context, zustand.angebot
                            )
                        }
                    },
                ) { Text("Jetzt laden") }
            },
            dismissButton = { TextButton(onClick = { Aktualisierung.spaeter() }) { Text("Später") } },
        )
        is Aktualisierung.Zustand.Laedt -> AlertDialog(
            onDismissRequest = {},
            title = {
                Text(
                    "Version ${zustand.angebot.versionName} " +
                        "wird geladen …"
                )
            },
            text = {
                Column {
                    // Maps percent to the 0..1 range of the indicator, so 42 becomes 0.42. The
                    // empty onDismissRequest means back or an outside tap cannot close it while
                    // loading.
                    LinearProgressIndicator(
                        progress = {
                            zustand.prozent / 100f
                        },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(Modifier.height(8.dp))
                    Text("${zustand.prozent} %")
                }
            },
            // Während des Ladens gibt es nichts zu bestätigen.
            confirmButton = {},
        )
        is Aktualisierung.Zustand.Fehler -> AlertDialog(
            onDismissRequest = { Aktualisierung.spaeter() },
            title = { Text("Aktualisierung fehlgeschlagen") },
            text = { Text(zustand.text) },
            confirmButton = { TextButton(onClick = { Aktualisierung.spaeter() }) { Text("OK") } },
        )
        else -> Unit
    }
}

/** Erklärt, wofür die Erinnerung die Benachrichtigungs-Erlaubnis
 *  braucht, und lässt das System nachfragen. Erscheint nur, solange
 *  das noch nicht erklärt und die Erlaubnis nicht erteilt ist. */
@Composable
fun RechteErklaerung(
    onBenachrichtigungsrecht: () -> Unit,
) {
    // zeigen is computed once, when the composable enters composition, and not on each
    // recomposition. Granting the permission elsewhere does not hide an open dialog.
    val context = LocalContext.current
    var zeigen by remember {
        mutableStateOf(
            !Container.einst.rechteErklaert &&
                !Benachrichtigungen.erlaubt(context)
        )
    }
    if (!zeigen) return
    // There is no dismiss button and onDismissRequest is empty, so only Weiter closes it. That
    // button stores rechteErklaert before the request, so the dialog does not return even if the
    // permission is then denied.
    AlertDialog(
        onDismissRequest = {},
        title = { Text("Erinnerung erlauben?") },
        text = {
            Text(
                "Neues Leben kann Sie freitags an die Terminsuche " +
                    "erinnern – damit sie nicht vergessen wird.\n\n" +
                    "Auf dem nächsten Bildschirm bestätigen Sie bitte " +
                    "die Erlaubnis für Benachrichtigungen. Das können " +
                    "Sie später jederzeit unter „Erinnerung & Dienst“ " +
                    "ändern."
            )
        },
        confirmButton = {
            Button(
                shape = MaterialTheme.shapes.medium,
                onClick = {
                    Container.einst.rechteErklaert = true
                    zeigen = false
                    onBenachrichtigungsrecht()
                },
            ) { Text("Weiter") }
        },
    )
}
