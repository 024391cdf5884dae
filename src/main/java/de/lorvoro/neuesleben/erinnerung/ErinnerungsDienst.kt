package de.lorvoro.neuesleben.erinnerung

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.content.ContextCompat
import de.lorvoro.neuesleben.daten.Container
import kotlinx.coroutines.runBlocking

/**
 * Der Vordergrunddienst, der eine Erinnerung klingeln lässt: seine Meldung kommt aus
 * [Benachrichtigungen.meldung], Ton und Vibration aus [Alarmklang] nach dem gewählten Signal.
 * Mit Dauerklingeln bis zur Reaktion, höchstens [RUNDE_MS] je Runde; sonst eine Runde.
 */
class ErinnerungsDienst : Service() {
    private val haupt = Handler(Looper.getMainLooper())

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val occId = intent?.getLongExtra("occurrence_id", 0L) ?: 0L
        val test = intent?.getBooleanExtra("test", false) ?: false
        val runde = intent?.getIntExtra("runde", 1) ?: 1
        Container.init(this)
        val f = if (test) Benachrichtigungen.testFaelligkeit(runde, Container.einst.zeitzone)
            else runBlocking { Container.db.faelligkeiten().byId(occId) }
        if (f == null) {
            aufhoeren()
            return START_NOT_STICKY
        }
        try {
            val (id, meldung) = Benachrichtigungen.meldung(this, f, test)
            startForeground(id, meldung)
        } catch (_: Exception) {
            // Ohne Vordergrund kein Klingeln aus dem Dienst: die Meldung klingelt über den Kanal.
            Benachrichtigungen.rueckfall(this, f, test, Benachrichtigungen.neueMeldungsId(this, f.id))
            aufhoeren()
            return START_NOT_STICKY
        }
        haupt.removeCallbacksAndMessages(null)
        val dauerklingeln = Container.einst.alarmDauerklingeln
        Alarmklang.start(this, schleife = dauerklingeln) { haupt.post { aufhoeren() } }
        if (dauerklingeln) haupt.postDelayed({ aufhoeren() }, RUNDE_MS)
        return START_NOT_STICKY
    }

    /** Klingeln beenden; die Meldung bleibt stehen, bis auf sie reagiert wird. */
    private fun aufhoeren() {
        haupt.removeCallbacksAndMessages(null)
        Alarmklang.stop()
        laufendFuer = null
        stopForeground(STOP_FOREGROUND_DETACH)
        stopSelf()
    }

    override fun onDestroy() {
        haupt.removeCallbacksAndMessages(null)
        Alarmklang.stop()
        super.onDestroy()
    }

    companion object {
        private const val RUNDE_MS = 5 * 60_000L

        /** Die Fälligkeit, für die der Dienst gerade klingelt. */
        @Volatile
        var laufendFuer: Long? = null
            private set

        /** Startet den Dienst; false, wenn Android den Start verweigert. */
        fun starten(context: Context, occId: Long, test: Boolean, runde: Int): Boolean = try {
            ContextCompat.startForegroundService(
                context,
                Intent(context, ErinnerungsDienst::class.java)
                    .putExtra("occurrence_id", occId).putExtra("test", test).putExtra("runde", runde),
            )
            laufendFuer = occId
            true
        } catch (_: Exception) {
            false
        }

        /** Beendet das Klingeln, wenn der Dienst für diese Fälligkeit klingelt. */
        fun beenden(context: Context, occId: Long) {
            if (laufendFuer != occId) return
            laufendFuer = null
            Alarmklang.stop()
            context.stopService(Intent(context, ErinnerungsDienst::class.java))
        }
    }
}
