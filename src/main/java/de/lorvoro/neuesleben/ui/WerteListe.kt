/*
 * Lists measured values as rows of one card, building each row's time, title and a " · "-joined
 * detail line from the value's JSON fields. While a value's zuruecknehmen_bis_utc lies after
 * jetztMs, its row is clickable and shows an undo button, both passing the JSON object to
 * onZurueck.
 */
package de.lorvoro.neuesleben.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import org.json.JSONObject

/**
 * Eine Karte mit Messwerten. Zurücknehmen geht nur, solange das Zeitfenster
 * des Werts noch offen ist.
 */
@Composable
internal fun WerteListe(werte: List<JSONObject>, jetztMs: Long, zone: String, heute: String, ort: ZoneId, onZurueck: (JSONObject) -> Unit) {
                Karte(innen = 0.dp) {
                    werte.forEachIndexed { index, wert ->
                        val gemessen = zeitVon(wert.optString("measured_at_utc"))
                        val rueckbisMs = zeitVon(wert.optString("zuruecknehmen_bis_utc"))
                        // Strictly later: a deadline equal to jetztMs already counts as closed.
                        val zurueckbar = rueckbisMs > jetztMs
                        val hinweis = buildList {
                            add(Texte.typ(wert.optString("type")))
                            // The ISO form of the local date is compared as text with heute, so a
                            // measurement from another day gets its date only if heute uses the
                            // same yyyy-MM-dd form.
                            if (gemessen > 0 && Instant.ofEpochMilli(gemessen).atZone(ZoneId.of(zone)).toLocalDate().toString() != heute)
                                add("gemessen am ${Texte.datum(gemessen, zone)}")
                            if (!wert.isNull("bisher_ml")) add("bisher ${Texte.ml(wert.optInt("bisher_ml"))}")
                            // Blank notes and the text "null" are skipped, since optString yields
                            // that text for a JSON null.
                            wert.optString("note").takeIf { it.isNotBlank() && it != "null" }?.let { add(it) }
                        }.joinToString(" · ")
                        Zeile(
                            zeit = if (gemessen > 0) Texte.zeit(gemessen, zone) else "",
                            titel = wert.optString("display"),
                            detail = hinweis,
                            letzte = index == werte.lastIndex,
                            onClick = if (zurueckbar) { { onZurueck(wert) } } else null,
                            zeitKlein = Ortszeit.text(gemessen, zone, ort),
                            detailZeilen = 3,
                            nach = if (zurueckbar) { { ZeilenKnopf("rückgängig") } } else null,
                        )
                    }
                }
}
