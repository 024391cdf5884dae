/*
 * Passes naechste, which may be null, with zone, colours and ZoneId unchanged into
 * NichtsFaelligKarteInhalt inside a Karte.
 */
package de.lorvoro.neuesleben.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable

import de.lorvoro.neuesleben.daten.FaelligkeitE

import java.time.ZoneId

/**
 * List item that wraps the nothing-due card.
 */
@Composable
fun AufgabenHinweis(
    naechste: FaelligkeitE?,
    zone: String,
    cs: ColorScheme,
    ort: ZoneId,
) {
        Karte { NichtsFaelligKarteInhalt(naechste, zone, cs, ort) }
}
