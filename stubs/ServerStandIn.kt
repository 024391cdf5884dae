// STAND-IN for the app's server — NOT the real Neues Leben server.
// A small in-memory replacement that the tests (in-process, under Robolectric) and local runs start
// on 127.0.0.1 and a free port. It answers only the calls the app makes (../shared/server-api.md,
// netz/Api.kt, Aktualisierung.kt) in the app's envelope {ok, data} / {ok:false, error{code, message}}
// and does the work itself: accounts, tokens, tasks, occurrences computed from the schedules,
// actions, measurements, doctor shares and the update files. Nothing is stored on disk.
// The app is pointed at it with the system property neuesleben.server (see README.md).
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.util.UUID

object ServerStandIn {

    private class Fehler(val status: Int, val code: String, text: String) : Exception(text)

    private class Konto(val id: Long, val email: String, val passwort: String, val name: String, val zeitzone: String) {
        var bestaetigt = false
        val ergebnisse = HashMap<String, JSONObject>()     // idempotency_key -> result already given
        val kontakte = ArrayList<JSONObject>()
    }

    private class Sitzung(val konto: Konto) {
        val access = "a-" + UUID.randomUUID()
        val refresh = "r-" + UUID.randomUUID()
        var abgelaufen = false
    }

    private class Aufgabe(val id: Long, val konto: Konto, var t: JSONObject)

    /** One occurrence: a task's schedule time on one local date. Status null = decided by the clock. */
    private class Vorkommen(val id: Long, val aufgabe: Long, val datum: LocalDate, val zeit: String) {
        var zeitplan = JSONObject()
        var status: String? = null
        var bestaetigt: Instant? = null
        var geschoben = 0
        var geschobenAm: Instant? = null
        var version = 1
        var messwert: Long? = null
    }

    private class Messwert(val id: Long, val konto: Konto, val d: JSONObject, val am: Instant, val vorkommen: Long?)

    private class Freigabe(val id: Long, val konto: Konto, val f: JSONObject)

    private const val SCHIEBEN_MIN = 30L
    private const val ZURUECK_MIN = 60L
    private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
    private val TYPEN = setOf("medication", "blood_pressure", "glucose", "weight", "temperature",
        "urine_output", "generic_measurement", "general")
    private val MESSTYPEN = TYPEN - setOf("medication", "general")
    private val EINHEITEN = mapOf("blood_pressure" to "mmHg", "glucose" to "mg/dL", "weight" to "kg",
        "temperature" to "°C", "urine_output" to "ml")

    private var server: HttpServer? = null
    private var naechsteId = 1L
    private val konten = LinkedHashMap<String, Konto>()
    private val sitzungen = ArrayList<Sitzung>()
    private val geraete = HashMap<String, Long>()
    private val aufgaben = LinkedHashMap<Long, Aufgabe>()
    private val vorkommen = LinkedHashMap<String, Vorkommen>()
    private val messwerte = LinkedHashMap<Long, Messwert>()
    private val freigaben = LinkedHashMap<Long, Freigabe>()
    private var fassung = JSONObject()
    private var paket: ByteArray? = null

    // ── Start / stop ──────────────────────────────────────────────────────

    /** Starts on 127.0.0.1 (port 0 = a free one) and returns the base URL, e.g. http://127.0.0.1:40123. */
    @Synchronized
    fun start(port: Int = 0): String {
        val s = server ?: HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0).also {
            it.createContext("/") { x -> behandeln(x) }
            it.start()
            server = it
            zuruecksetzen()
        }
        return "http://127.0.0.1:${s.address.port}"
    }

    /** Stops the server and forgets everything. */
    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
        zuruecksetzen()
    }

    private fun zuruecksetzen() {
        listOf(konten, geraete, aufgaben, vorkommen, messwerte, freigaben).forEach { it.clear() }
        sitzungen.clear()
        fassung = JSONObject().put("versionCode", 36).put("versionName", "0.36")
            .put("datei", "neuesleben.apk").put("groesse", 0).put("hinweis", "")
        paket = null
    }

    // ── Hooks for tests and runs (what the real server does by e-mail, portal or release) ──

    /** The user clicked the link in the confirmation e-mail. */
    @Synchronized
    fun kontoBestaetigen(email: String) {
        (konten[email.trim().lowercase()] ?: error("Kein Konto für $email")).bestaetigt = true
    }

    /** The invited doctor accepted the invitation (status eingeladen -> angenommen). */
    @Synchronized
    fun einladungAnnehmen(arztEmail: String) {
        val f = freigaben.values.firstOrNull { it.f.getString("status") == "eingeladen" &&
            it.f.getString("email").equals(arztEmail.trim(), ignoreCase = true) }?.f
            ?: error("Keine offene Einladung an $arztEmail")
        f.put("status", "angenommen").put("status_text", "Angenommen – wartet auf Ihre Bestätigung")
            .put("angenommen_at_utc", Instant.now().toString())
    }

    /** Every access token expires (the app must refresh); with [auchRefresh] all sessions end. */
    @Synchronized
    fun tokensAblaufen(auchRefresh: Boolean = false) {
        if (auchRefresh) sitzungen.clear() else sitzungen.forEach { it.abgelaufen = true }
    }

    /** A contact person who accepted the account holder's request (sent back by /sync). */
    @Synchronized
    fun kontaktHinzufuegen(kontoEmail: String, name: String, beziehung: String? = null, email: String? = null,
                           telefon: String? = null, rechte: List<String> = emptyList()) {
        val k = konten[kontoEmail.trim().lowercase()] ?: error("Kein Konto für $kontoEmail")
        k.kontakte += JSONObject().put("id", naechsteId++).put("name", name).put("relationship", beziehung)
            .put("email", email).put("phone_e164", telefon).put("status_label", "Aktiv")
            .put("permissions", JSONArray(rechte))
    }

    /** Offers a newer version for download (default: versionCode 36, i.e. no update). */
    @Synchronized
    fun fassungAnbieten(versionCode: Long, versionName: String, apk: ByteArray, hinweis: String = "") {
        val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        fassung = JSONObject().put("versionCode", versionCode).put("versionName", versionName)
            .put("datei", "neuesleben-$versionName.apk").put("groesse", apk.size).put("sha256", sha)
            .put("hinweis", hinweis)
        paket = apk
    }

    // ── HTTP ──────────────────────────────────────────────────────────────

    private fun behandeln(x: HttpExchange) {
        try {
            val pfad = x.requestURI.path
            if (pfad.startsWith("/download/") && x.requestMethod == "GET") return synchronized(this) { download(x, pfad) }
            val (status, antwort) = try {
                val daten = synchronized(this) { route(x, pfad) }
                200 to JSONObject().put("ok", true).put("data", daten)
            } catch (f: Fehler) {
                f.status to JSONObject().put("ok", false)
                    .put("error", JSONObject().put("code", f.code).put("message", f.message))
            }
            senden(x, status, antwort.toString().toByteArray(), "application/json; charset=utf-8")
        } catch (e: Exception) {
            e.printStackTrace()
            senden(x, 500, "{\"ok\":false,\"error\":{\"code\":\"intern\",\"message\":\"Interner Fehler\"}}".toByteArray(),
                "application/json; charset=utf-8")
        } finally {
            x.close()
        }
    }

    private fun senden(x: HttpExchange, status: Int, bytes: ByteArray, typ: String) {
        x.responseHeaders.set("Content-Type", typ)
        x.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) x.responseBody.use { it.write(bytes) }
    }

    private fun download(x: HttpExchange, pfad: String) {
        val name = pfad.removePrefix("/download/")
        val p = paket
        when {
            name == "fassung.json" -> senden(x, 200, fassung.toString().toByteArray(), "application/json")
            p != null && name == fassung.getString("datei") -> senden(x, 200, p, "application/vnd.android.package-archive")
            else -> senden(x, 404, ByteArray(0), "text/plain")
        }
    }

    private fun route(x: HttpExchange, pfad: String): Any {
        val methode = x.requestHeaders.getFirst("X-HTTP-Method-Override") ?: x.requestMethod
        val text = x.requestBody.readBytes().toString(Charsets.UTF_8)
        val b = if (text.isBlank()) JSONObject() else try { JSONObject(text) } catch (e: Exception) {
            throw Fehler(400, "bad_request", "Die Anfrage ist kein gültiges JSON.")
        }
        val query = (x.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val teile = pfad.removePrefix("/api/v1/").split("/")
        val id = teile.getOrNull(1)?.toLongOrNull()
        return when {
            methode == "POST" && pfad == "/api/v1/auth/register" -> registrieren(b)
            methode == "POST" && pfad == "/api/v1/auth/login" -> login(b)
            methode == "POST" && pfad == "/api/v1/auth/refresh" -> erneuern(b)
            methode == "POST" && pfad == "/api/v1/auth/resend-verification" -> mailAntwort(b,
                "Falls ein unbestätigtes Konto zu dieser Adresse besteht, ist eine neue E-Mail unterwegs.")
            methode == "POST" && pfad == "/api/v1/auth/password/forgot" -> mailAntwort(b,
                "Falls ein Konto zu dieser Adresse besteht, ist eine E-Mail zum Zurücksetzen unterwegs.")
            methode == "POST" && pfad == "/api/v1/auth/logout" -> { sitzungen.remove(sitzung(x)); JSONObject() }
            methode == "POST" && pfad == "/api/v1/sync" -> sync(sitzung(x).konto, b)
            methode == "POST" && pfad == "/api/v1/tasks" -> aufgabeAnlegen(sitzung(x).konto, b)
            methode == "PATCH" && teile[0] == "tasks" && id != null -> aufgabeAendern(sitzung(x).konto, id, b)
            methode == "DELETE" && teile[0] == "tasks" && id != null -> aufgabeLoeschen(sitzung(x).konto, id)
            methode == "POST" && pfad == "/api/v1/measurements" ->
                messwertJson(messwertAnlegen(sitzung(x).konto, b, Instant.now(), null))
            methode == "GET" && pfad == "/api/v1/measurements" -> messwertListe(sitzung(x).konto, query)
            methode == "DELETE" && teile[0] == "measurements" && id != null -> messwertLoeschen(sitzung(x).konto, id)
            methode == "GET" && pfad == "/api/v1/aerzte" -> aerzteListe(sitzung(x).konto)
            methode == "POST" && pfad == "/api/v1/aerzte" -> arztEinladen(sitzung(x).konto, b)
            methode == "POST" && teile[0] == "aerzte" && id != null && teile.size == 3 ->
                arztAktion(sitzung(x).konto, id, teile[2])
            else -> throw Fehler(404, "not_found", "Unbekannte Adresse: $methode $pfad")
        }
    }

    private fun pruefe(ok: Boolean, text: String) {
        if (!ok) throw Fehler(422, "validation", text)
    }

    // ── Accounts ──────────────────────────────────────────────────────────

    private fun sitzung(x: HttpExchange): Sitzung {
        val token = x.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val s = sitzungen.firstOrNull { it.access == token }
            ?: throw Fehler(401, "unauthenticated", "Bitte melden Sie sich an.")
        if (s.abgelaufen) throw Fehler(401, "token_expired", "Die Anmeldung ist abgelaufen.")
        return s
    }

    private fun tokens(s: Sitzung) = JSONObject().put("access_token", s.access).put("refresh_token", s.refresh)
    private fun profil(k: Konto) = JSONObject().put("display_name", k.name).put("timezone", k.zeitzone)
    private fun geraet(k: Konto, b: JSONObject) =
        geraete.getOrPut("${k.id}|${b.optJSONObject("device")?.optString("installation_id")}") { naechsteId++ }

    private fun registrieren(b: JSONObject): JSONObject {
        val email = b.optString("email").trim()
        pruefe(EMAIL.matches(email), "Bitte eine gültige E-Mail-Adresse angeben.")
        pruefe(b.optString("password").length >= 8, "Das Passwort braucht mindestens 8 Zeichen.")
        pruefe(b.optBoolean("einwilligung"), "Ohne Einwilligung kann kein Konto angelegt werden.")
        val zone = b.optString("timezone", "Europe/Berlin")
        pruefe(runCatching { ZoneId.of(zone) }.isSuccess, "Unbekannte Zeitzone.")
        if (konten.containsKey(email.lowercase()))
            throw Fehler(409, "email_taken", "Für diese E-Mail-Adresse gibt es schon ein Konto.")
        konten[email.lowercase()] = Konto(naechsteId++, email, b.optString("password"), b.optString("display_name").trim(), zone)
        return JSONObject().put("message", "Bitte bestätigen Sie Ihre E-Mail-Adresse über den Link in unserer E-Mail.")
    }

    private fun login(b: JSONObject): JSONObject {
        val k = konten[b.optString("email").trim().lowercase()]
        if (k == null || k.passwort != b.optString("password"))
            throw Fehler(401, "invalid_credentials", "E-Mail-Adresse oder Passwort ist falsch.")
        if (!k.bestaetigt) throw Fehler(403, "email_not_verified", "Bitte bestätigen Sie zuerst Ihre E-Mail-Adresse.")
        val s = Sitzung(k).also { sitzungen += it }
        return JSONObject().put("tokens", tokens(s)).put("device_id", geraet(k, b)).put("profile", profil(k))
    }

    private fun erneuern(b: JSONObject): JSONObject {
        val alt = sitzungen.firstOrNull { it.refresh == b.optString("refresh_token") }
            ?: throw Fehler(401, "invalid_refresh_token", "Bitte melden Sie sich erneut an.")
        sitzungen.remove(alt)
        return JSONObject().put("tokens", tokens(Sitzung(alt.konto).also { sitzungen += it }))
    }

    /** Resend and forgot answer alike whether or not the account exists (no address probing). */
    private fun mailAntwort(b: JSONObject, text: String): JSONObject {
        pruefe(EMAIL.matches(b.optString("email").trim()), "Bitte eine gültige E-Mail-Adresse angeben.")
        return JSONObject().put("message", text)
    }

    // ── Tasks and occurrences ─────────────────────────────────────────────

    private fun eigeneAufgabe(k: Konto, id: Long) =
        aufgaben[id]?.takeIf { it.konto == k } ?: throw Fehler(404, "not_found", "Diese Aufgabe gibt es nicht.")

    /** Applies the fields of [b] to a copy of [alt], checks the result and returns it. */
    private fun aufgabeAus(alt: JSONObject, b: JSONObject): JSONObject {
        val t = JSONObject(alt.toString())
        for (f in listOf("type", "name", "instruction", "start_date", "privacy_level", "schedules", "status"))
            if (b.has(f)) t.put(f, b.get(f))
        if (b.has("name")) t.put("end_date", b.optString("end_date").ifBlank { null })   // full form: no end_date = none
        pruefe(t.optString("type") in TYPEN, "Unbekannte Art der Aufgabe.")
        pruefe(t.optString("name").isNotBlank(), "Bitte einen Namen angeben.")
        pruefe(t.optString("status") in setOf("active", "paused", "ended"), "Unbekannter Status.")
        pruefe(t.optString("privacy_level") in setOf("private", "name_on_lockscreen"), "Unbekannte Sichtbarkeit.")
        val beginn = runCatching { LocalDate.parse(t.optString("start_date")) }.getOrNull()
        pruefe(beginn != null, "Bitte ein Anfangsdatum angeben (JJJJ-MM-TT).")
        if (t.has("end_date")) pruefe(runCatching { LocalDate.parse(t.getString("end_date")) >= beginn!! }
            .getOrDefault(false), "Das Enddatum muss ein Datum ab dem Anfang sein.")
        val zp = t.optJSONArray("schedules")
        pruefe(zp != null && zp.length() > 0, "Bitte mindestens eine Uhrzeit angeben.")
        for (i in 0 until zp!!.length()) {
            val z = zp.optJSONObject(i)
            pruefe(z != null && Regex("\\d\\d:\\d\\d").matches(z.optString("time")) &&
                runCatching { LocalTime.parse(z.optString("time")) }.isSuccess, "Ungültige Uhrzeit.")
            pruefe(z!!.optString("recurrence_type", "daily") in setOf("daily", "weekdays", "weekly"), "Unbekannte Wiederholung.")
            pruefe(z.optInt("grace_period_minutes", 30) >= 0, "Ungültige Karenzzeit.")
        }
        return t.put("unit", EINHEITEN[t.getString("type")])
    }

    private fun aufgabeAnlegen(k: Konto, b: JSONObject): JSONObject {
        val id = naechsteId++
        val t = aufgabeAus(JSONObject().put("id", id).put("status", "active").put("instruction", "")
            .put("privacy_level", "private").put("timezone", k.zeitzone)
            .put("start_date", LocalDate.now(ZoneId.of(k.zeitzone)).toString()), b)
        aufgaben[id] = Aufgabe(id, k, t)
        return t
    }

    private fun aufgabeAendern(k: Konto, id: Long, b: JSONObject): JSONObject {
        val a = eigeneAufgabe(k, id)
        a.t = aufgabeAus(a.t, b)
        return a.t
    }

    private fun aufgabeLoeschen(k: Konto, id: Long): JSONObject {
        aufgaben.remove(eigeneAufgabe(k, id).id)
        vorkommen.values.removeIf { it.aufgabe == id }
        return JSONObject()
    }

    /** The occurrences of an active task for today - [zurueck] .. today + [vor] in the task's zone. */
    private fun vorkommenVon(a: Aufgabe, zurueck: Int, vor: Int): List<Vorkommen> {
        val zone = ZoneId.of(a.t.getString("timezone"))
        val heute = LocalDate.now(zone)
        val beginn = LocalDate.parse(a.t.getString("start_date"))
        val ende = if (a.t.has("end_date")) LocalDate.parse(a.t.getString("end_date")) else null
        val zp = a.t.getJSONArray("schedules")
        val liste = ArrayList<Vorkommen>()
        for (d in -zurueck..vor) {
            val tag = heute.plusDays(d.toLong())
            if (tag < beginn || ende != null && tag > ende) continue
            for (i in 0 until zp.length()) {
                val z = zp.getJSONObject(i)
                val tage = z.optJSONArray("weekdays")?.let { w -> (0 until w.length()).map { w.optInt(it) } }.orEmpty()
                // weekdays / weekly: on the listed days (1 = Monday); daily or no days: every day
                if (z.optString("recurrence_type", "daily") != "daily" && tage.isNotEmpty() && tag.dayOfWeek.value !in tage) continue
                val zeit = z.getString("time")
                val v = vorkommen.getOrPut("${a.id}|$tag|$zeit") { Vorkommen(naechsteId++, a.id, tag, zeit) }
                v.zeitplan = z
                liste += v
            }
        }
        return liste.sortedBy { geplant(it) }
    }

    private fun geplant(v: Vorkommen): Instant =
        v.datum.atTime(LocalTime.parse(v.zeit)).atZone(ZoneId.of(aufgaben.getValue(v.aufgabe).t.getString("timezone"))).toInstant()

    private fun kannSchieben(v: Vorkommen) =
        v.status == null && v.geschoben == 0 && v.zeitplan.optBoolean("allow_single_snooze", true)

    private fun vorkommenJson(v: Vorkommen, jetzt: Instant): JSONObject {
        val t = aufgaben.getValue(v.aufgabe).t
        val geplant = geplant(v)
        val karenz = v.zeitplan.optInt("grace_period_minutes", 30)
        val geschobenBis = v.geschobenAm?.plusSeconds(SCHIEBEN_MIN * 60)
        val eskalation = maxOf(geplant.plusSeconds(karenz * 60L), geschobenBis ?: Instant.EPOCH)
        // due at its time, overdue after its grace period (a snooze moves that point)
        val status = v.status ?: when {
            jetzt < geplant -> "SCHEDULED"
            geschobenBis != null && jetzt < geschobenBis -> "SNOOZED_ONCE"
            jetzt < eskalation -> "DUE"
            else -> "OVERDUE"
        }
        return JSONObject().put("id", v.id).put("task_id", v.aufgabe).put("task_name", t.getString("name"))
            .put("task_type", t.getString("type")).put("instruction", t.optString("instruction"))
            .put("unit", t.opt("unit")).put("privacy_level", t.getString("privacy_level"))
            .put("scheduled_at_utc", geplant.toString()).put("scheduled_local_date", v.datum.toString())
            .put("scheduled_local_time", v.zeit).put("timezone", t.getString("timezone"))
            .put("effective_escalation_at_utc", eskalation.toString()).put("status", status)
            .put("confirmed_at_utc", v.bestaetigt?.toString()).put("snooze_count", v.geschoben)
            .put("can_snooze", kannSchieben(v)).put("snooze_minutes", SCHIEBEN_MIN)
            .put("grace_period_minutes", karenz).put("version", v.version)
            .put("snoozed_at_utc", v.geschobenAm?.toString()).put("contact_alerted", false)
    }

    // ── Sync ──────────────────────────────────────────────────────────────

    private fun sync(k: Konto, b: JSONObject): JSONObject {
        val jetzt = Instant.now()
        val results = JSONArray()
        val aktionen = b.optJSONArray("actions") ?: JSONArray()
        for (i in 0 until aktionen.length()) results.put(anwenden(k, aktionen.getJSONObject(i), jetzt))
        val eigene = aufgaben.values.filter { it.konto == k }
        val occ = eigene.filter { it.t.getString("status") == "active" }
            .flatMap { vorkommenVon(it, b.optInt("past_days", 5), b.optInt("window_days", 14)) }
        return JSONObject().put("results", results).put("profile", profil(k))
            .put("tasks", JSONArray(eigene.map { it.t }))
            .put("occurrences", JSONArray(occ.map { vorkommenJson(it, jetzt) }))
            .put("contacts", JSONArray(k.kontakte)).put("aerzte", JSONObject()
                .put("warten", freigaben.values.count { it.konto == k && it.f.getString("status") == "angenommen" })
                .put("aktiv", freigaben.values.count { it.konto == k && it.f.getString("status") == "aktiv" }))
            .put("device_id", geraet(k, b))
    }

    /** Applies one queued action; a key already answered gets the same answer again. */
    private fun anwenden(k: Konto, a: JSONObject, jetzt: Instant): JSONObject {
        val key = a.optString("idempotency_key")
        k.ergebnisse[key]?.let { return it }
        val wann = runCatching { Instant.parse(a.optString("client_recorded_at")) }.getOrDefault(jetzt).coerceAtMost(jetzt)
        val v = vorkommen.values.firstOrNull { it.id == a.optLong("occurrence_id") && aufgaben[it.aufgabe]?.konto == k }
        val payload = a.optJSONObject("payload") ?: JSONObject()
        var endgueltig = true
        val fehler: String? = when {
            v == null -> "Diese Aufgabe gibt es nicht mehr."
            aufgaben.getValue(v.aufgabe).t.getString("status") == "paused" -> {
                endgueltig = false   // waits until the task is resumed
                "Die Aufgabe ist pausiert."
            }
            else -> when (a.optString("action")) {
                "taken" -> bestaetigen(v, "TAKEN_SELF", wann)
                "completed" -> bestaetigen(v, "COMPLETED", wann)
                "skipped" -> bestaetigen(v, "SKIPPED", wann)
                "measurement" -> try {
                    if (!payload.has("type")) payload.put("type", aufgaben.getValue(v.aufgabe).t.getString("type"))
                    if (v.status != null) "Schon bestätigt."
                    else {
                        v.messwert = messwertAnlegen(k, payload, wann, v.id).id
                        bestaetigen(v, "COMPLETED", wann)
                    }
                } catch (f: Fehler) { f.message }
                "snooze" -> if (!kannSchieben(v)) "Diese Erinnerung lässt sich nicht verschieben." else {
                    v.geschoben++; v.geschobenAm = wann; null
                }
                "undo" -> when {
                    v.status == null -> "Hier ist nichts zurückzunehmen."
                    Duration.between(v.bestaetigt, wann).toMinutes() >= ZURUECK_MIN ->
                        "Zurücknehmen geht nur innerhalb von $ZURUECK_MIN Minuten."
                    else -> { oeffnen(v); null }
                }
                else -> "Unbekannte Aktion."
            }
        }
        if (fehler == null) v!!.version++
        val r = JSONObject().put("idempotency_key", key).put("ok", fehler == null)
            .put("final", fehler == null || endgueltig).put("message", fehler ?: "")
        if (endgueltig) k.ergebnisse[key] = r
        return r
    }

    private fun bestaetigen(v: Vorkommen, status: String, wann: Instant): String? {
        // a skipped one may still be taken or done afterwards (Verlauf's „Doch genommen?")
        if (v.status != null && (v.status != "SKIPPED" || status == "SKIPPED")) return "Schon bestätigt."
        v.status = status
        v.bestaetigt = wann
        return null
    }

    /** Undo: the occurrence is open again and a measurement made for it is gone. */
    private fun oeffnen(v: Vorkommen) {
        v.status = null
        v.bestaetigt = null
        v.messwert?.let { messwerte.remove(it) }
        v.messwert = null
    }

    // ── Measurements ──────────────────────────────────────────────────────

    private fun messwertAnlegen(k: Konto, b: JSONObject, am: Instant, vorkommen: Long?): Messwert {
        val typ = b.optString("type")
        pruefe(typ in MESSTYPEN, "Unbekannte Art des Messwerts.")
        pruefe(b.opt("value") is Number, "Bitte einen gültigen Wert eintragen.")
        pruefe(typ != "blood_pressure" || b.opt("value2") is Number, "Bitte beide Blutdruckwerte eintragen.")
        val d = JSONObject().put("type", typ).put("value", b.getDouble("value"))
            .put("value2", b.opt("value2")).put("pulse", b.opt("pulse"))
            .put("unit", b.optString("unit").ifBlank { EINHEITEN[typ] }).put("note", b.optString("note").ifBlank { null })
        return Messwert(naechsteId++, k, d, am, vorkommen).also { messwerte[it.id] = it }
    }

    private fun zahl(x: Double) = if (x == Math.floor(x)) x.toLong().toString() else x.toString().replace('.', ',')

    private fun messwertJson(m: Messwert): JSONObject {
        val d = m.d
        val zone = ZoneId.of(m.konto.zeitzone)
        val einheit = d.optString("unit").let { if (it.isBlank()) "" else " $it" }
        val anzeige = if (d.getString("type") == "blood_pressure")
            "${zahl(d.getDouble("value"))}/${zahl(d.getDouble("value2"))}$einheit" +
                (if (d.has("pulse")) " · Puls ${zahl(d.getDouble("pulse"))}" else "")
        else zahl(d.getDouble("value")) + einheit
        // running urine total of the local day up to this value
        val bisher = if (d.getString("type") != "urine_output") null else messwerte.values.filter {
            it.konto == m.konto && it.d.getString("type") == "urine_output" &&
                it.am.atZone(zone).toLocalDate() == m.am.atZone(zone).toLocalDate() &&
                (it.am < m.am || it.am == m.am && it.id <= m.id)
        }.sumOf { it.d.getDouble("value") }.toLong()
        return JSONObject().put("id", m.id).put("type", d.getString("type")).put("display", anzeige)
            .put("measured_at_utc", m.am.toString()).put("note", d.opt("note"))
            .put("zuruecknehmen_bis_utc", m.am.plusSeconds(ZURUECK_MIN * 60).toString())
            .put("bisher_ml", bisher ?: JSONObject.NULL).put("occurrence_id", m.vorkommen ?: JSONObject.NULL)
            .put("values", JSONObject().put("value", d.get("value")).put("value2", d.opt("value2")).put("pulse", d.opt("pulse")))
    }

    private fun messwertListe(k: Konto, query: Map<String, String>): JSONArray {
        val zone = ZoneId.of(k.zeitzone)
        val von = query["from"]?.let { runCatching { Instant.parse(it) }.getOrNull() ?: throw Fehler(422, "validation", "Ungültiges from.") }
        val liste = messwerte.values.filter { m ->
            m.konto == k && (von == null || m.am >= von) &&
                (query["heute"] != "1" || m.am.atZone(zone).toLocalDate() == LocalDate.now(zone))
        }.sortedWith(compareBy({ it.am }, { it.id }))
        return JSONArray(liste.map { messwertJson(it) })
    }

    private fun messwertLoeschen(k: Konto, id: Long): JSONObject {
        val m = messwerte[id]?.takeIf { it.konto == k } ?: throw Fehler(404, "not_found", "Diesen Messwert gibt es nicht.")
        if (Instant.now() >= m.am.plusSeconds(ZURUECK_MIN * 60))
            throw Fehler(409, "undo_expired", "Zurücknehmen geht nur innerhalb von $ZURUECK_MIN Minuten.")
        messwerte.remove(id)
        vorkommen.values.firstOrNull { it.messwert == id }?.let { oeffnen(it); it.version++ }
        return JSONObject()
    }

    // ── Doctor shares ─────────────────────────────────────────────────────

    private fun aerzteListe(k: Konto): JSONArray {
        val anzahl = aufgaben.values.count { it.konto == k && it.t.getString("status") != "ended" }
        return JSONArray(freigaben.values.filter { it.konto == k }.map {
            JSONObject(it.f.toString()).put("anzahl_aufgaben", anzahl)
                .put("sichtbar", if (it.f.getString("status") == "aktiv") anzahl else 0)
        })
    }

    private fun arztEinladen(k: Konto, b: JSONObject): JSONObject {
        val email = b.optString("email").trim()
        pruefe(EMAIL.matches(email), "Bitte eine gültige E-Mail-Adresse angeben.")
        pruefe(b.optBoolean("einwilligung"), "Ohne Einwilligung kann niemand eingeladen werden.")
        if (freigaben.values.any { it.konto == k && it.f.getString("email").equals(email, true) &&
                it.f.getString("status") in setOf("eingeladen", "angenommen", "aktiv") })
            throw Fehler(409, "already_invited", "Diese Adresse ist schon eingeladen.")
        val id = naechsteId++
        freigaben[id] = Freigabe(id, k, JSONObject().put("id", id).put("status", "eingeladen")
            .put("status_text", "Eingeladen").put("anzeigename", b.optString("name").trim()).put("email", email)
            .put("angabe", b.optString("angabe").trim()).put("messwerte", b.optBoolean("messwerte"))
            .put("kuenftige", true).put("created_at_utc", Instant.now().toString())
            .put("aufrufe_gesamt", 0).put("pdf_gesamt", 0))
        return JSONObject().put("message", "Einladung an $email verschickt.")
    }

    private fun arztAktion(k: Konto, id: Long, aktion: String): JSONObject {
        val f = freigaben[id]?.takeIf { it.konto == k }?.f ?: throw Fehler(404, "not_found", "Diese Freigabe gibt es nicht.")
        val status = f.getString("status")
        val jetzt = Instant.now().toString()
        fun nur(vararg erlaubt: String) {
            if (status !in erlaubt) throw Fehler(409, "invalid_state", "Das geht bei dieser Freigabe nicht mehr.")
        }
        val text = when (aktion) {
            "freigeben" -> { nur("angenommen"); f.put("status", "aktiv").put("status_text", "Freigegeben")
                .put("freigegeben_at_utc", jetzt); "Freigegeben." }
            "nicht_freigeben" -> { nur("angenommen"); f.put("status", "abgelehnt").put("status_text", "Nicht freigegeben")
                .put("beendet_at_utc", jetzt); "Nicht freigegeben." }
            "beenden" -> { nur("eingeladen", "angenommen", "aktiv")
                if (status == "eingeladen") f.put("status", "zurueckgezogen").put("status_text", "Zurückgezogen")
                else f.put("status", "beendet").put("status_text", "Beendet")
                f.put("beendet_at_utc", jetzt); if (status == "eingeladen") "Einladung zurückgezogen." else "Zugriff beendet." }
            "erneut" -> { nur("eingeladen"); f.put("created_at_utc", jetzt); "Einladung erneut verschickt." }
            else -> throw Fehler(404, "not_found", "Unbekannte Aktion: $aktion")
        }
        return JSONObject().put("message", text)
    }
}

/** Starts the stand-in alone: prints its address and runs until killed. Optional argument: the port.
 *  Commands on standard input: bestaetigen <email> | annehmen <arzt-email>. */
fun main(args: Array<String>) {
    println("Server-Stand-in (nicht der echte Server): " + ServerStandIn.start(args.firstOrNull()?.toInt() ?: 0))
    while (true) {
        val w = (readLine() ?: break).trim().split(Regex("\\s+"))
        try {
            when (w[0]) {
                "bestaetigen" -> ServerStandIn.kontoBestaetigen(w[1])
                "annehmen" -> ServerStandIn.einladungAnnehmen(w[1])
                "" -> continue
                else -> { println("?"); continue }
            }
            println("ok")
        } catch (e: Exception) { println("Fehler: ${e.message}") }
    }
    Thread.currentThread().join()   // stdin closed: keep serving until killed
}
