/*
 * Wraps the server's JSON endpoints for login, registration, sync, tasks, measurements,
 * occurrences and doctors. Each public call builds a request body and goes through anfrage or
 * anfrageArray, then roh, then senden, and returns only the unwrapped "data" field. roh runs on
 * the IO dispatcher, turns failures into ApiFehler and, on a 401 carrying an error object, asks
 * tokenErneuern for new tokens and retries once. Access and refresh tokens live in the shared
 * Einstellungen, so login must succeed before authenticated calls send a bearer header.
 */
package de.lorvoro.neuesleben.netz

import de.lorvoro.neuesleben.daten.Einstellungen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedReader
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Same wording as the malformed-reply messages thrown in roh.
 */
const val ANTWORT_UNKLAR = "Der Server antwortet gerade nicht wie erwartet. Bitte später erneut versuchen."

/** Sperre rund um den Token. */
private val tokenSperre = Any()

/**
 * Zugriff auf den NeuesLeben-Server:
 * Umschlag { ok, data }, Fehlervertrag { ok:false, error:{code,message} },
 * automatische Token-Erneuerung bei 401, Idempotency-Key-Header.
 * Rein mit java.net.HttpURLConnection.
 */
class Api(private val einst: Einstellungen) {

    // --- Authentifizierung ---

    suspend fun login(email: String, passwort: String, geraeteName: String, appVersion: String): JSONObject {
        // auth = false, so no old bearer token is sent and a 401 here is never turned into a token
        // refresh.
        val antwort = anfrage("POST", "/api/v1/auth/login", JSONObject()
            .put("email", email).put("password", passwort)
            .put("device", JSONObject()
                .put("installation_id", einst.installationId)
                .put("name", geraeteName)
                .put("app_version", appVersion)
                .put("platform", "android")), auth = false)
        // getJSONObject and getString throw JSONException when "tokens" or a token is missing, and
        // nothing is stored in that case.
        val tokens = antwort.getJSONObject("tokens")
        einst.accessToken = tokens.getString("access_token")
        einst.refreshToken = tokens.getString("refresh_token")
        einst.email = email
        // optLong yields 0 when the server sends no device_id.
        einst.deviceId = antwort.optLong("device_id")
        antwort.optJSONObject("profile")?.let {
            einst.profilName = it.optString("display_name")
            // Falls back to Europe/Berlin only when the key is absent; a missing display_name
            // becomes an empty string.
            einst.zeitzone = it.optString("timezone", "Europe/Berlin")
        }
        return antwort
    }

    suspend fun registrieren(email: String, passwort: String, name: String, zeitzone: String): JSONObject =
        anfrage("POST", "/api/v1/auth/register", JSONObject()
            .put("email", email).put("password", passwort).put("einwilligung", true)
            .put("display_name", name).put("timezone", zeitzone), auth = false)

    suspend fun bestaetigungErneut(email: String): JSONObject =
        anfrage("POST", "/api/v1/auth/resend-verification", JSONObject().put("email", email), auth = false)

    suspend fun passwortVergessen(email: String): JSONObject =
        anfrage("POST", "/api/v1/auth/password/forgot", JSONObject().put("email", email), auth = false)

    // Errors are swallowed so logout never fails for the caller; a 401 here can still trigger
    // refresh or einst.abmelden inside roh.
    suspend fun abmelden() {
        try { anfrage("POST", "/api/v1/auth/logout", JSONObject()) } catch (_: Exception) {}
    }

    // --- Profil ---

    suspend fun me(): JSONObject = anfrage("GET", "/api/v1/me")

    // --- Synchronisation ---

    suspend fun sync(aktionen: JSONArray, fensterTage: Int = 14, rueckschauTage: Int = Sync.VERLAUF_TAGE,
                     geraeteName: String, appVersion: String): JSONObject =
        anfrage("POST", "/api/v1/sync", JSONObject()
            .put("actions", aktionen).put("window_days", fensterTage).put("past_days", rueckschauTage)
            .put("device", JSONObject()
                .put("installation_id", einst.installationId).put("name", geraeteName)
                .put("app_version", appVersion).put("platform", "android")))

    // --- Aufgaben ---

    suspend fun aufgabeAnlegen(json: JSONObject): JSONObject = anfrage("POST", "/api/v1/tasks", json)
    // senden sends PATCH as POST with an override header.
    suspend fun aufgabeAendern(id: Long, json: JSONObject): JSONObject = anfrage("PATCH", "/api/v1/tasks/$id", json)
    suspend fun aufgabeLoeschen(id: Long): JSONObject = anfrage("DELETE", "/api/v1/tasks/$id", JSONObject())

    // --- Messwerte ---

    suspend fun messwert(json: JSONObject): JSONObject = anfrage("POST", "/api/v1/measurements", json)
    // vonIso is put into the query string without URL encoding.
    suspend fun messwerte(vonIso: String): JSONArray =
        anfrageArray("GET", "/api/v1/measurements?from=$vonIso")
    suspend fun messwerteHeute(): JSONArray = anfrageArray("GET", "/api/v1/measurements?heute=1")
    suspend fun messwertZuruecknehmen(id: Long): JSONObject =
        anfrage("DELETE", "/api/v1/measurements/$id", JSONObject())

    // --- Vorkommnisse ---

    suspend fun aktion(occId: Long, aktion: String, payload: JSONObject, idemKey: String): JSONObject =
        anfrage("POST", "/api/v1/occurrences/$occId/$aktion", payload, auth = true, idemKey = idemKey)

    // --- Ärzteorientierung ---

    suspend fun aerzte(): JSONArray = anfrageArray("GET", "/api/v1/aerzte")
    suspend fun arztEinladen(json: JSONObject): JSONObject = anfrage("POST", "/api/v1/aerzte", json)
    suspend fun arztAktion(id: Long, aktion: String): JSONObject =
        anfrage("POST", "/api/v1/aerzte/$id/$aktion", JSONObject())

    // --- Transport ---

    private suspend fun anfrage(methode: String, pfad: String, body: JSONObject? = null,
                                auth: Boolean = true, idemKey: String? = null): JSONObject =
        roh(methode, pfad, body, auth, idemKey).optJSONObject("data") ?: JSONObject()

    // GET without a body and with authentication; a missing or non-array "data" gives an empty
    // array.
    private suspend fun anfrageArray(methode: String, pfad: String): JSONArray =
        roh(methode, pfad, null).optJSONArray("data") ?: JSONArray()

    private suspend fun roh(methode: String, pfad: String, body: JSONObject?, auth: Boolean = true,
                            idemKey: String? = null, zweiterVersuch: Boolean = false): JSONObject =
        withContext(Dispatchers.IO) {
            // Captured before sending so tokenErneuern can see whether another caller already
            // swapped the token meanwhile.
            val tokenVorher = einst.accessToken
            val (status, text) = try {
                senden(methode, pfad, body, auth, idemKey)
            } catch (_: IOException) {
                // Status 0 with code "netz" marks a transport failure, not a server answer.
                throw ApiFehler(0, "netz", "Keine Verbindung zum Server. Bitte Internet prüfen.")
            }
            // A body that is not JSON becomes null and is handled by the checks below.
            val antwort = try { JSONObject(text) } catch (_: Exception) { null }
            // 401 mit error-Objekt: Erneuerung versuchen
            if (status == 401 && antwort?.optJSONObject("error") != null && auth) {
                // The retry after a refresh got 401 again; stopping here prevents an endless
                // refresh loop.
                if (zweiterVersuch) {
                    throw ApiFehler(0, "antwort", "Der Server antwortet gerade nicht wie erwartet. Bitte später erneut versuchen.")
                }
                when (tokenErneuern(tokenVorher)) {
                    Erneuerung.ERNEUERT -> return@withContext roh(methode, pfad, body, auth, idemKey, zweiterVersuch = true)
                    Erneuerung.VORUEBERGEHEND -> throw ApiFehler(0, "netz", "Keine Verbindung zum Server. Bitte Internet prüfen.")
                    // After local logout there is no return, so the 401 falls through to the
                    // status >= 400 check and is thrown with the server's error code.
                    Erneuerung.ABGELEHNT -> einst.abmelden()
                }
            }
            // 401 ohne error-Objekt ist keine gültige Kontoablehnung
            // und darf keine Sitzung löschen.
            if (status == 401 && (antwort == null || antwort.optJSONObject("error") == null)) {
                throw ApiFehler(0, "antwort", "Der Server antwortet gerade nicht wie erwartet. Bitte später erneut versuchen.")
            }

            // code falls back to http_<status> only when there is no error object; for 404 with
            // {"error":{"message":"x"}} optString gives code "" and message "x".
            if (status >= 400) {
                val fehler = antwort?.optJSONObject("error")
                throw ApiFehler(status, fehler?.optString("code") ?: "http_$status",
                    fehler?.optString("message") ?: "Serverfehler ($status).")
            }
            // Redirects are not followed, so a 302 lands here, as does a 2xx reply whose "ok" is
            // missing or false.
            if (status !in 200..299 || antwort == null || !antwort.optBoolean("ok", false)) {
                throw ApiFehler(0, "antwort", "Der Server antwortet gerade nicht wie erwartet. Bitte später erneut versuchen.")
            }
            antwort
        }

    // ERNEUERT retries, ABGELEHNT logs out, VORUEBERGEHEND reports a connection problem and keeps
    // the session.
    private enum class Erneuerung { ERNEUERT, ABGELEHNT, VORUEBERGEHEND }

    /** Bei gleichzeitigen 401-Antworten erneuert nur der erste
     *  Aufrufer den Token; die übrigen warten und verwenden den frischen. */
    private fun tokenErneuern(tokenVorher: String?): Erneuerung = synchronized(tokenSperre) {
        // A token that differs from the one the failed request used means another thread already
        // refreshed, so no extra request is sent.
        if (einst.accessToken != null && einst.accessToken != tokenVorher) return@synchronized Erneuerung.ERNEUERT
        // Without a refresh token the session cannot be renewed, which leads to logout in roh.
        val refresh = einst.refreshToken ?: return@synchronized Erneuerung.ABGELEHNT
        try {
            // Calls senden directly rather than roh, so a failing refresh cannot recurse into
            // another refresh.
            val (status, text) = senden("POST", "/api/v1/auth/refresh",
                JSONObject().put("refresh_token", refresh), auth = false, idemKey = null)
            val antwort = try { JSONObject(text) } catch (_: Exception) { null }
            // Only a 401 with an error object counts as a real rejection; a bare 401 is treated as
            // temporary.
            if (status == 401 && antwort?.optJSONObject("error") != null) {
                return@synchronized Erneuerung.ABGELEHNT
            }
            // Tokens are accepted only from a 200 reply under data.tokens; any other status or
            // shape counts as temporary.
            val tokens = if (status == 200)
                antwort?.optJSONObject("data")?.optJSONObject("tokens") else null
            if (tokens == null) return@synchronized Erneuerung.VORUEBERGEHEND
            einst.accessToken = tokens.getString("access_token")
            einst.refreshToken = tokens.getString("refresh_token")
            Erneuerung.ERNEUERT
        } catch (_: Exception) {
            // Also catches IOException and the JSONException from getString, so neither can log
            // the user out.
            Erneuerung.VORUEBERGEHEND
        }
    }

    // Blocking call; it must run off the main thread, which roh ensures via Dispatchers.IO.
    private fun senden(methode: String, pfad: String, body: JSONObject?, auth: Boolean,
                       idemKey: String?): Pair<Int, String> {
        // The path is appended to einst.server as is, so the stored server value must not end with
        // a slash.
        val verbindung = (URL(einst.server + pfad).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 30_000
            // Keeps 3xx answers visible as status codes so roh rejects them instead of silently
            // following them.
            instanceFollowRedirects = false
            // HttpURLConnection kennt PATCH nicht; deshalb POST mit
            // X-HTTP-Method-Override.
            requestMethod = if (methode == "PATCH") "POST" else methode
            if (methode == "PATCH") setRequestProperty("X-HTTP-Method-Override", "PATCH")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "NeuesLeben-Android")
            // The Authorization header is omitted when no access token is stored.
            if (auth) einst.accessToken?.let { setRequestProperty("Authorization", "Bearer $it") }
            if (idemKey != null) setRequestProperty("Idempotency-Key", idemKey)
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // Writing the body opens the connection; the stream is closed before the response
                // code is read.
                outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
        }
        val status = verbindung.responseCode
        // Error bodies come from errorStream for status >= 400; a null stream yields an empty
        // string, which roh treats as non-JSON.
        val text = (if (status >= 400) verbindung.errorStream else verbindung.inputStream)
            ?.bufferedReader()?.use(BufferedReader::readText) ?: ""
        // The connection is released once the body has been fully read.
        verbindung.disconnect()
        return status to text
    }
}
