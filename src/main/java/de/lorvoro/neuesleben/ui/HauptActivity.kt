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

/**
 * The permission launcher is created in a property initialiser because registerForActivityResult
 * must run before the activity is started.
 */
class HauptActivity : ComponentActivity() {

    // Fragt ab Android 13 nach dem Benachrichtigungsrecht; das Ergebnis wird nicht ausgewertet.
    private val rechtAnfrage: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // Must run before onStart, which reads Container.einst.
        Container.init(this)

        setContent {
            Thema {
                AppOberflaeche(
                    benachrichtigungsrechtAnfordern = ::benachrichtigungsrechtAnfordern
                )
                AktualisierungsDialog()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        Ortszeit.auffrischen()
        Benachrichtigungen.vollbildHinweisAufraeumen(this)
        // onStart runs on every return to the foreground, so the time refresh, update check and
        // sync repeat each time. The check is cancelled with the activity lifecycle.
        lifecycleScope.launch { Aktualisierung.pruefen(this@HauptActivity) }
        if (Container.einst.angemeldet) Sync.anstossen(this)
    }

    fun benachrichtigungsrechtAnfordern() {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13. Older versions go
        // straight to the settings screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // This call only shows the request dialog and does not open settings.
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
