package de.lorvoro.neuesleben.ui

import java.time.LocalDate

/**
 * Null minuten never earns a star; stern is excluded from equals.
 */
data class TreueTag(
    val datum: LocalDate,
    val minuten: Int?,
    val karenz: Int,
    val offen: Boolean,
    val anzahl: Int
) {
    // Stern für einen abgeschlossenen Tag mit weniger als 45 Minuten
    val stern: Boolean get() = !offen && minuten != null && minuten < TREUE_MINUTEN
}
