/*
 * Asks a download server whether a newer build of the running app exists, and if so downloads the
 * APK and hands it to the system package installer. pruefen reads fassung.json, compares its
 * versionCode with the installed one and publishes an Angebot through the shared zustand flow. The
 * UI then calls laden to fetch the file, with progress reported by hole, or spaeter to dismiss the
 * offer. When the offer carries a SHA-256 checksum, laden verifies the file before install.
 */
package de.lorvoro.neuesleben

import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

import org.json.JSONObject

/** Manuelle Aktualisierung über den Download-Server. */
object Aktualisierung {

    private const val TAG = "Aktualisierung"

    // Mindestabstand zwischen zwei nicht erzwungenen Prüfungen (600 s).
    private const val MIN_ABSTAND = 600_000L
    /**
     * Set before the request in pruefen, so a failed check also starts the 600-second wait.
     */
    private var letztePruefung = 0L

    /**
     * Built in pruefen from fassung.json; datei is appended to the download base path to form the
     * APK address.
     */
    data class Angebot(
        val versionCode: Long,
        val versionName: String,
        val datei: String,
        val groesse: Long,            // Byte der APK (Fortschrittsanzeige)
        val sha256: String?,          // Prüfsumme; null, wenn keine angegeben ist
        val hinweis: String
    )

    /**
     * Ruhe becomes Verfuegbar after pruefen, Laedt while downloading, then Ruhe on success or
     * Fehler on failure; cancellation returns to Verfuegbar.
     */
    sealed class Zustand {
        object Ruhe : Zustand()
        data class Verfuegbar(val angebot: Angebot) : Zustand()
        data class Laedt(val angebot: Angebot, val prozent: Int) : Zustand()
        data class Fehler(val text: String) : Zustand()
    }

    val zustand = MutableStateFlow<Zustand>(Zustand.Ruhe)

    /**
     * Fragt den Server nach einer neueren Fassung.
     * Gibt als Text zurück, warum kein Angebot vorliegt: zu kurzer Abstand, Netzfehler, bereits
     * aktuell. Bei einem Angebot wird es in [zustand] gemeldet und null zurückgegeben.
     */
    suspend fun pruefen(context: Context, erzwingen: Boolean = false): String? {
        // Example: last check 300_000 ms ago gives 300_000 < 600_000, so the text is returned
        // without any network access.
        if (!erzwingen && System.currentTimeMillis() - letztePruefung < MIN_ABSTAND) {
            return "Zuletzt vor wenigen Minuten geprüft."
        }
        letztePruefung = System.currentTimeMillis()
        return try {
            val paket = context.packageManager.getPackageInfo(context.packageName, 0)
            val eigene = PackageInfoCompat.getLongVersionCode(paket)
            // A body that is not valid JSON makes JSONObject throw, which ends up in the catch
            // below as a user message.
            val json = withContext(Dispatchers.IO) { JSONObject(lies("${quelle()}fassung.json")) }
            // A missing versionCode yields -1, which never exceeds an installed code, so the app
            // is reported as current.
            val angeboten = json.optLong("versionCode", -1)
            if (angeboten <= eigene) {
                Log.i(TAG, "Aktuell: eigene $eigene, angeboten $angeboten")
                "Sie haben die neueste Version (${paket.versionName})."
            } else {
                // optString("sha256") gives an empty string when the key is absent; blank values
                // become null, and laden then skips verification.
                val a = Angebot(
                    versionCode = angeboten,
                    versionName = json.optString("versionName", "?"),
                    datei = json.optString("datei", "neuesleben.apk"),
                    groesse = json.optLong("groesse", 0),
                    sha256 = json.optString("sha256").takeIf { it.isNotBlank() },
                    hinweis = json.optString("hinweis", "")
                )
                zustand.value = Zustand.Verfuegbar(a)
                null
            }
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation propagates instead of being turned into a
            // message.
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "Keine Pruefung moeglich: ${e.message}")
            "Prüfung nicht möglich: ${e.message ?: e.javaClass.simpleName}"
        }
    }

    /** Nach ausdrücklichem Auftrag: laden, prüfen (wenn das Angebot eine Prüfsumme trägt), installieren. */
    suspend fun laden(context: Context, angebot: Angebot) {
        zustand.value = Zustand.Laedt(angebot, 0)
        try {
            val datei = withContext(Dispatchers.IO) {
                hole(context, "${quelle()}${angebot.datei}", angebot)
            }
            angebot.sha256?.let { erwartet ->
                val ist = withContext(Dispatchers.IO) { sha256(datei) }
                // sha256 produces lowercase hex, so the comparison ignores case to accept an
                // uppercase checksum in the offer.
                if (!ist.equals(erwartet, ignoreCase = true)) {
                    // The corrupt file is removed before failing so it cannot be installed later.
                    datei.delete()
                    throw IllegalStateException("Prüfsumme stimmt nicht – Download beschädigt, bitte erneut versuchen.")
                }
            }
            // Reset before launching the installer; if installiere throws, the catch below
            // replaces this with Fehler.
            zustand.value = Zustand.Ruhe
            installiere(context, datei)
        } catch (e: CancellationException) {
            // Abgebrochen (etwa mit dem Bildschirm): das Angebot steht wieder zur Wahl.
            zustand.value = Zustand.Verfuegbar(angebot)
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "Aktualisierung fehlgeschlagen", e)
            zustand.value = Zustand.Fehler(e.message ?: "Unbekannter Fehler")
        }
    }

    /**
     * letztePruefung is untouched, so the offer reappears only after a forced check or once the
     * interval has passed.
     */
    fun spaeter() { zustand.value = Zustand.Ruhe }

    /** Basisadresse des Download-Verzeichnisses, stets mit abschließendem Schrägstrich. */
    private fun quelle(): String = System.getProperty("neuesleben.server", "https://aktualisierung.example").trimEnd('/') + "/download/"

    /**
     * Returns the whole body as text; any status other than 200 makes check throw
     * IllegalStateException. The connection is closed in every case.
     */
    internal fun lies(adresse: String): String {
        val verbindung = URL(adresse).openConnection() as HttpURLConnection
        verbindung.connectTimeout = 8000
        verbindung.readTimeout = 8000
        verbindung.setRequestProperty("Cache-Control", "no-cache")
        try {
            check(verbindung.responseCode == HttpURLConnection.HTTP_OK) {
                "HTTP ${verbindung.responseCode}"
            }
            return verbindung.inputStream.bufferedReader().readText()
        } finally {
            verbindung.disconnect()
        }
    }

    internal fun hole(context: Context, adresse: String, angebot: Angebot): File {
        val verzeichnis = File(context.cacheDir, "fassungen").apply { mkdirs() }
        // ziel has a fixed name, and clearing the directory first keeps at most one downloaded APK
        // in the cache.
        verzeichnis.listFiles()?.forEach { it.delete() }   // stets nur der letzte Download
        val ziel = File(verzeichnis, "neuesleben.apk")

        val verbindung = URL(adresse).openConnection() as HttpURLConnection
        verbindung.connectTimeout = 8000
        // Longer than in lies because the APK stream can stall between large chunks.
        verbindung.readTimeout = 60_000
        try {
            check(verbindung.responseCode == HttpURLConnection.HTTP_OK) {
                "HTTP ${verbindung.responseCode}"
            }
            // Angebotene Größe gewinnt, sonst die Länge aus der Verbindung.
            val gesamt = if (angebot.groesse > 0) angebot.groesse else verbindung.contentLengthLong
            verbindung.inputStream.use { ein ->
                ziel.outputStream().use { aus ->
                    val puffer = ByteArray(65536)
                    var gelesen = 0L
                    var zuletzt = -1
                    while (true) {
                        val n = ein.read(puffer)
                        if (n < 0) break
                        aus.write(puffer, 0, n)
                        gelesen += n
                        // Example: gesamt 20_000_000 and gelesen 5_000_000 give 25. coerceIn caps
                        // the value at 100 when more bytes arrive than announced.
                        val prozent = if (gesamt > 0) (gelesen * 100 / gesamt).toInt().coerceIn(0, 100) else 0
                        // Emitting only on change limits updates to about 101, instead of one per
                        // 64 KiB chunk.
                        if (prozent != zuletzt) {
                            zustand.value = Zustand.Laedt(angebot, prozent)
                            zuletzt = prozent
                        }
                    }
                }
            }
        } finally {
            verbindung.disconnect()
        }
        return ziel
    }

    private fun sha256(f: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { ein ->
            val puffer = ByteArray(65536)
            while (true) {
                val n = ein.read(puffer)
                if (n < 0) break
                digest.update(puffer, 0, n)
            }
        }
        // Two lowercase hex digits per byte give 64 characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun installiere(context: Context, paket: File) {
        // The URI is built with the authority package name plus ".dateien", and it must cover the
        // cache "fassungen" directory that hole writes to.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.dateien", paket)
        Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // Leserecht auf die Datei für den Installer; eigene Task, da der Aufruf nicht aus einer Activity kommen muss.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }.also { context.startActivity(it) }
    }
}
