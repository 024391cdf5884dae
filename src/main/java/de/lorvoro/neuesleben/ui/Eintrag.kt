package de.lorvoro.neuesleben.ui

import de.lorvoro.neuesleben.daten.AufgabeE

/** Ein Eintrag im Plan. Ein leerer `text` wird nicht angezeigt. */
data class Eintrag(val aufgabe: AufgabeE, val zeit: String, val text: String)
