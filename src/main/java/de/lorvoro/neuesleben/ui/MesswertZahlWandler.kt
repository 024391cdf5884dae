package de.lorvoro.neuesleben.ui

/** Liest eine Zahl mit Komma oder Punkt als Dezimaltrenner; null, wenn es keine Zahl ist. */
object MesswertZahlWandler : (String) -> Double? {
    /**
     * "7,5" gives 7.5; "1.000,5" gives null because two dots remain.
     */
    override fun invoke(text: String) = text.replace(',', '.').toDoubleOrNull()
}
