package de.lorvoro.neuesleben.erinnerung

import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import de.lorvoro.neuesleben.R
import de.lorvoro.neuesleben.daten.Container
import de.lorvoro.neuesleben.daten.FaelligkeitE
import de.lorvoro.neuesleben.ui.AlarmActivity
import de.lorvoro.neuesleben.ui.HauptActivity
import de.lorvoro.neuesleben.ui.Ortszeit
import kotlinx.coroutines.delay

/**
 * Benachrichtigungskanäle und Erinnerungsmeldungen.
 *
 * Der Ton kommt aus dem Erinnerungsdienst ([ErinnerungsDienst]); die Meldung
 * trägt die Knöpfe und den Vollbild-Intent zur Wecker-Ansicht. Startet der
 * Dienst nicht, wird die Meldung direkt gezeigt. Jede Fälligkeit hat zwei
 * Meldungs-IDs, die sich abwechseln.
 */
object Benachrichtigungen {

    /** Berücksichtigt den aktuell gewählten Erinnerungston. */
    fun kanalErinnerung(context: Context): String {
        // Container must be initialized before einst is read. The same holds in every method that
        // uses einst.
        Container.init(context)
        val ton = Container.einst.alarmTon ?: return KANAL_ERINNERUNG
        // The channel ID carries the hex of the tone's hash code, so each tone gets its own
        // channel. A channel's sound cannot be changed after it is created. Without a chosen tone,
        // the bare "erinnerung" ID is used.
        return "${KANAL_ERINNERUNG}_${Integer.toHexString(ton.hashCode())}"
    }

    const val KANAL_ERINNERUNG = "erinnerung"
    const val KANAL_STILL = "erinnerung_vollbild"
    const val KANAL_HINWEISE = "hinweise"

    /** Abstand der zweiten Meldungs-ID einer Fälligkeit zur ersten. */
    private const val ZWEITE_ID = 1_000_000

    // Feste ID des Hinweises auf die fehlende Vollbild-Erlaubnis.
    private const val VOLLBILD_HINWEIS_ID = 9001

    /** So lange wartet [erinnerung] bei gesperrtem Gerät auf die Wecker-Ansicht. */
    private const val VOLLBILD_WARTEZEIT_MS = 3000L

    /**
     * Legt die Kanäle an. Erinnerungskanäle früherer Töne werden gelöscht,
     * da jeder Ton seinen eigenen Kanal hat.
     */
    fun kanaele(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)!!
        val ton = Alarmklang.tonUri(context)
        val attribute = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        val kanal = kanalErinnerung(context)
        // KANAL_STILL ("erinnerung_vollbild") also starts with "erinnerung_", so it must be
        // excluded here or it would be deleted along with the channels of earlier tones.
        manager.notificationChannels
            .filter { it.id.startsWith("${KANAL_ERINNERUNG}_") && it.id != kanal && it.id != KANAL_STILL }
            .forEach { manager.deleteNotificationChannel(it.id) }

        val erinnerung = NotificationChannel(
            kanal, context.getString(R.string.kanal_erinnerung), NotificationManager.IMPORTANCE_HIGH,
        )
        erinnerung.description = context.getString(R.string.kanal_erinnerung_text)
        erinnerung.enableVibration(true)
        erinnerung.vibrationPattern = longArrayOf(0, 600, 300, 600, 300, 600)
        erinnerung.setSound(ton, attribute)
        erinnerung.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        erinnerung.setBypassDnd(true)
        manager.createNotificationChannel(erinnerung)

        // Stiller Kanal: kein Ton, keine Vibration.
        val still = NotificationChannel(
            KANAL_STILL, context.getString(R.string.kanal_vollbild), NotificationManager.IMPORTANCE_HIGH,
        )
        still.description = context.getString(R.string.kanal_vollbild_text)
        still.setSound(null, null)
        still.enableVibration(false)
        still.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        still.setBypassDnd(true)
        manager.createNotificationChannel(still)

        val hinweise = NotificationChannel(
            KANAL_HINWEISE, context.getString(R.string.kanal_hinweise), NotificationManager.IMPORTANCE_DEFAULT,
        )
        hinweise.description = context.getString(R.string.kanal_hinweise_text)
        manager.createNotificationChannel(hinweise)
    }

    /** Sind Benachrichtigungen für die App erlaubt? */
    fun erlaubt(context: Context): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled()

    /**
     * Darf die App Vollbild-Intents nutzen? Vor Android 14 immer, ab
     * Android 14 nur mit der entsprechenden Erlaubnis.
     */
    fun vollbildErlaubt(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
            context.getSystemService(NotificationManager::class.java)!!
                .canUseFullScreenIntent()

    /**
     * Haben beide Erinnerungskanäle mindestens hohe Wichtigkeit? Ein noch
     * nicht angelegter Kanal zählt als wichtig genug.
     */
    fun kanalWichtigGenug(context: Context): Boolean {
        val manager = context.getSystemService(NotificationManager::class.java)!!
        return listOf(kanalErinnerung(context), KANAL_STILL).all { id ->
            val wichtigkeit = manager.getNotificationChannel(id)?.importance
                ?: NotificationManager.IMPORTANCE_HIGH
            wichtigkeit >= NotificationManager.IMPORTANCE_HIGH
        }
    }

    /** Ist das Gerät gesperrt oder der Bildschirm aus? */
    fun gesperrt(context: Context): Boolean {
        val tastatur = context.getSystemService(KeyguardManager::class.java)
        val strom = context.getSystemService(PowerManager::class.java)
        // A missing system service counts as neither locked nor screen off.
        return tastatur?.isKeyguardLocked == true || strom?.isInteractive == false
    }

    /** Die beiden abwechselnd genutzten Meldungs-IDs einer Fälligkeit. */
    private fun meldungsIds(occId: Long): Pair<Int, Int> {
        val a = occId.toInt()
        // The second ID moves away from zero and keeps the sign. For example, 42 gives 42 and
        // 1_000_042, and the test occurrence -1 gives -1 and -1_000_001. toInt keeps only the low
        // 32 bits of larger occurrence IDs.
        val b = if (a >= 0) a + ZWEITE_ID else a - ZWEITE_ID
        return a to b
    }

    /** Pseudo-Fälligkeit für einen Testalarm. */
    fun testFaelligkeit(runde: Int, zone: String): FaelligkeitE = FaelligkeitE(
        -1L, -1L, if (runde == 2) "Testalarm (Nachfass)" else "Testalarm",
        "general", "", null, "private",
        System.currentTimeMillis(), "", "jetzt", zone,
        0L, "DUE", null, 0, false, 30, 30, null, 1, false, null,
    )

    /**
     * Startet den Erinnerungsdienst; startet er nicht, wird die Meldung
     * direkt gezeigt. Gibt zurück, was auf dem Bildschirm angekommen ist.
     */
    suspend fun erinnerung(
        context: Context,
        f: FaelligkeitE,
        test: Boolean = false,
        runde: Int = 1,
    ): String {
        if (!erlaubt(context)) return "Benachrichtigungen nicht erlaubt"
        Container.init(context)
        // This is evaluated before the service starts. Only a locked device with the full-screen
        // permission waits for the alarm view.
        val vollbild = gesperrt(context) && vollbildErlaubt(context)
        val start = System.currentTimeMillis()
        if (!ErinnerungsDienst.starten(context, f.id, test, runde)) {
            // If the service did not start, the channel has to play the sound itself. The
            // notification is silent only when the alarm tone is switched off.
            val leise = !Container.einst.alarmTonAn
            zeigen(context, f, test, neueMeldungsId(context, f.id), leise)
            return if (leise) "Dienst nicht gestartet – stille Meldung per Kanal"
            else "Dienst nicht gestartet – laut per Kanal"
        }
        if (!vollbild) return "Meldung mit Knöpfen (Gerät entsperrt) · Dienst klingelt"

        // Gesperrt: kurz warten, ob die Wecker-Ansicht erscheint.
        while (System.currentTimeMillis() - start < VOLLBILD_WARTEZEIT_MS) {
            if (AlarmActivity.sichtbarSeit(f.id, start)) {
                return "Vollbild · Dienst klingelt"
            }
            delay(200)
        }
        // The last check catches the alarm view if it appeared during the final delay.
        if (AlarmActivity.sichtbarSeit(f.id, start)) return "Vollbild · Dienst klingelt"
        return "Vollbild blieb aus – Meldung mit Knöpfen · Dienst klingelt"
    }

    fun neueMeldungsId(context: Context, occId: Long): Int {
        Container.init(context)
        val einst = Container.einst
        val (a, b) = meldungsIds(occId)
        // This takes whichever ID was not used last time. A stored 0 or any other value leads to
        // a. Both IDs are cancelled first, so at most one notification per occurrence stays
        // visible.
        val neu = if (einst.letzteMeldungsId(occId) == a) b else a
        NotificationManagerCompat.from(context).run { cancel(a); cancel(b) }
        einst.letzteMeldungsId(occId, neu)
        return neu
    }

    /** Liefert eine neue Meldungs-ID samt stiller Erinnerungsmeldung. */
    fun meldung(context: Context, f: FaelligkeitE, test: Boolean): Pair<Int, Notification> {
        val id = neueMeldungsId(context, f.id)
        // This is always silent, because the service plays the tone itself.
        return id to bauen(context, f, test, still = true)
    }

    /** Zeigt die Meldung direkt; still, wenn der Alarmton aus ist. */
    fun rueckfall(context: Context, f: FaelligkeitE, test: Boolean, meldungsId: Int) {
        Container.init(context)
        zeigen(context, f, test, meldungsId, still = !Container.einst.alarmTonAn)
    }

    private fun zeigen(context: Context, f: FaelligkeitE, test: Boolean, meldungsId: Int, still: Boolean) {
        // If posting is refused for lack of permission, nothing is shown and the caller gets no
        // signal.
        try {
            NotificationManagerCompat.from(context).notify(meldungsId, bauen(context, f, test, still))
        } catch (_: SecurityException) {
        }
    }

    /**
     * Baut die Erinnerungsmeldung samt öffentlicher Ersatz-Version; außerhalb
     * eines Tests tragen beide dieselben Knöpfe.
     */
    private fun bauen(
        context: Context,
        f: FaelligkeitE,
        test: Boolean,
        still: Boolean,
    ): Notification {
        val requestCode = f.id.toInt()
        // Stille Meldungen laufen über den Kanal ohne Ton.
        val kanal = if (still) KANAL_STILL else kanalErinnerung(context)

        val intent = if (test) Intent(context, HauptActivity::class.java) else Intent(context, AlarmActivity::class.java)
        intent.putExtra("occurrence_id", f.id)
        intent.putExtra("test", test)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        val oeffne = PendingIntent.getActivity(
            context, requestCode, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // Der Vollbild-Intent öffnet immer die Wecker-Ansicht.
        val vollbildIntent = Intent(context, AlarmActivity::class.java)
        vollbildIntent.putExtra("occurrence_id", f.id)
        vollbildIntent.putExtra("test", test)
        vollbildIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        // Outside a test, both intents target AlarmActivity with the same extras. The offset of
        // 100_000 keeps this PendingIntent separate from the content intent, so
        // FLAG_UPDATE_CURRENT does not merge them.
        val oeffneVollbild = PendingIntent.getActivity(
            context, 100_000 + requestCode, vollbildIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val istMedikament = f.taskType == "medication"
        val titel = if (test) f.taskName else "Erinnerung"
        val text = if (test) f.taskName
            else (if (f.status == "SNOOZED_ONCE") "Erinnerung (verschoben): " else "Jetzt fällig: ") + f.taskName
        val zielzeit = if (test) "" else Ortszeit.anhang(f.scheduledAt, f.timezone)
        val detail = if (istMedikament) {
            "${f.instruction.ifBlank { "Bitte einnehmen" }} · geplant ${f.localTime} Uhr$zielzeit"
        } else {
            "${f.instruction.ifBlank { "Bitte erledigen" }} · geplant ${f.localTime} Uhr$zielzeit"
        }
        // Neutrale Ersatz-Version für den Sperrbildschirm, falls die echte
        // Meldung dort nicht gezeigt werden darf.
        val ersatz = NotificationCompat.Builder(context, kanal)
            .setSmallIcon(R.drawable.ic_benachrichtigung)
            .setContentTitle(titel)
            .setContentText("Bitte bestätigen")
            .setCategory(NotificationCompat.CATEGORY_ALARM)
        val meldung = NotificationCompat.Builder(context, kanal)
            .setSmallIcon(R.drawable.ic_benachrichtigung)
            .setContentTitle(text)
            .setContentText(detail)
            .setStyle(NotificationCompat.BigTextStyle().bigText(detail))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setFullScreenIntent(oeffneVollbild, true)
            .setVisibility(if (f.privacyLevel == "name_on_lockscreen") NotificationCompat.VISIBILITY_PUBLIC else NotificationCompat.VISIBILITY_PRIVATE)
            .setContentIntent(oeffne)
            .setAutoCancel(false)
            // Außerhalb eines Tests nicht wegwischbar.
            .setOngoing(!test)
            // Jede Fortschreibung darf erneut signalisieren.
            .setOnlyAlertOnce(false)

        // Im Test keine Knöpfe, nur ein Erklärtext.
        if (!test) {
            // Outside a test, the public version gets the same buttons, so the reminder can be
            // answered from the lock screen.
            listOf(meldung, ersatz).forEach { n ->
                n.addAction(0, if (istMedikament) "Eingenommen" else "Erledigt",
                    bauenAktion(context, requestCode, f, if (istMedikament) "taken" else "completed", 1))
                if (f.canSnooze)
                    n.addAction(0, "${f.snoozeMinutes} Min", bauenAktion(context, requestCode, f, "snooze", 2))
                n.addAction(0, "Auslassen", bauenAktion(context, requestCode, f, "skipped", 3))
            }
        } else {
            // This overrides the detail text set above. BigTextStyle still holds the detail text.
            meldung.setContentText("Wenn Sie das sehen und hören, funktionieren die Erinnerungen.")
        }
        // This is used on the lock screen when the visibility is PRIVATE, which is every
        // privacyLevel except "name_on_lockscreen".
        meldung.setPublicVersion(ersatz.build())
        return meldung.build()
    }

    /** Broadcast für einen Aktionsknopf; der Request-Code ist je Knopf eindeutig. */
    private fun bauenAktion(context: Context, baseId: Int, f: FaelligkeitE, aktion: String, offset: Int): PendingIntent {
        val intent = Intent(context, AktionsEmpfaenger::class.java)
            .putExtra("occurrence_id", f.id)
            .putExtra("aktion", aktion)
        // Extras do not make PendingIntents distinct, so each button needs its own request code.
        // For example, occurrence 42 gives 421 (done), 422 (snooze) and 423 (skip).
        return PendingIntent.getBroadcast(
            context, baseId * 10 + offset, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * Einfache Hinweismeldung im Hinweis-Kanal. Beim Antippen öffnet sich
     * [ziel]; ohne Angabe die Hauptansicht.
     */
    fun hinweis(context: Context, titel: String, text: String, id: Int = 9000, ziel: Intent = Intent(context, HauptActivity::class.java)) {
        // Without notification permission, nothing is posted and the request is not remembered.
        if (!erlaubt(context)) return
        val meldung = NotificationCompat.Builder(context, KANAL_HINWEISE)
            .setSmallIcon(R.drawable.ic_benachrichtigung)
            .setContentTitle(titel)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(
                context, id, ziel,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            ))
        // As with reminders, a refused post is dropped silently.
        try { NotificationManagerCompat.from(context).notify(id, meldung.build()) }
        catch (_: SecurityException) { }
    }

    /**
     * Weist auf die fehlende Vollbild-Erlaubnis hin; Antippen führt zur
     * passenden Einstellung. [vollbildHinweisAufraeumen] entfernt den Hinweis
     * wieder, sobald die Erlaubnis besteht.
     */
    fun vollbildHinweis(context: Context) {
        // If the permission is already granted, no notice is posted.
        if (vollbildErlaubt(context)) return
        hinweis(
            context, "Bitte Vollbild wieder erlauben",
            "Android hat beim Update die Vollbild-Erlaubnis zurückgesetzt. Erinnerungen klingeln weiter, aber die Wecker-Ansicht bleibt aus. Tippen, um sie wieder zu erlauben.",
            id = VOLLBILD_HINWEIS_ID,
            ziel = Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, Uri.parse("package:${context.packageName}")),
        )
    }

    fun vollbildHinweisAufraeumen(context: Context) {
        // This only removes the notice once the permission exists again.
        if (vollbildErlaubt(context))
            NotificationManagerCompat.from(context).cancel(VOLLBILD_HINWEIS_ID)
    }

    /** Entfernt beide Meldungen, setzt die gemerkte ID zurück und beendet den Dienst. */
    fun schliessen(context: Context, occId: Long) {
        Container.init(context)
        val (a, b) = meldungsIds(occId)
        val manager = NotificationManagerCompat.from(context)
        manager.cancel(a)
        manager.cancel(b)
        // With 0 stored, the next call to neueMeldungsId starts again with the first ID, unless
        // that ID is itself 0.
        Container.einst.letzteMeldungsId(occId, 0)
        ErinnerungsDienst.beenden(context, occId)
    }
}
