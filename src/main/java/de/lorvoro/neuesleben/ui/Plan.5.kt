package de.lorvoro.neuesleben.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import de.lorvoro.neuesleben.daten.AufgabeE
import java.time.ZoneId

// Small state accessors for reading and writing the plan screen's and task form's remembered values.

private fun read_formularText1(state: MutableState<String>): String = state.value

private fun read_formularText2(state: MutableState<String>): String = state.value

private fun read_formularText3(state: MutableState<String>): String = state.value

private fun read_formularText4(state: MutableState<String>): String = state.value

private fun read_formularZahl(state: MutableState<Int>): Int = state.value

/**
 * Each write goes through the Compose snapshot system, so composables that read this value
 * recompose afterwards.
 */
private fun write_formularZahl(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun read_formularSchalter1(state: MutableState<Boolean>): Boolean = state.value

private fun write_formularSchalter1(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun read_formularText5(state: MutableState<String>): String = state.value

private fun read_formularText6(state: MutableState<String>): String = state.value

private fun read_formularSchalter2(state: MutableState<Boolean>): Boolean = state.value

private fun write_formularSchalter2(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun read_formularText7(state: MutableState<String>): String = state.value

private fun read_formularSchalter3(state: MutableState<Boolean>): Boolean = state.value

internal fun write_formularSchalter3(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun read_formularSchalter4(state: MutableState<Boolean>): Boolean = state.value

internal fun write_formularSchalter4(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Takes a read-only State, so the task list can be observed through this accessor but only
 * replaced by whoever holds the MutableState.
 */
private fun read_aufgaben(state: State<List<AufgabeE>>): List<AufgabeE> = state.value

/**
 * Reading .value during composition registers the caller as a reader, so a changed time zone
 * recomposes that scope.
 */
internal fun read_zeitzone(state: State<ZoneId>): ZoneId = state.value

/**
 * Assignment replaces the whole selected task; readers see the new object on their next
 * recomposition.
 */
internal fun write_gewaehlteAufgabe(state: MutableState<AufgabeE>, value: AufgabeE) {
    state.value = value
}

internal fun write_planText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun write_formularText1(state: MutableState<String>, value: String) {
    state.value = value
}

private fun write_formularText2(state: MutableState<String>, value: String) {
    state.value = value
}

private fun write_formularText3(state: MutableState<String>, value: String) {
    state.value = value
}

private fun write_formularText4(state: MutableState<String>, value: String) {
    state.value = value
}

private fun write_formularText5(state: MutableState<String>, value: String) {
    state.value = value
}

private fun write_formularText6(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun write_formularText7(state: MutableState<String>, value: String) {
    state.value = value
}
