/*
 * Used as a () -> Unit action: invoking it sets the shared messDialog state to "weight".
 */
package de.lorvoro.neuesleben.ui

import androidx.compose.runtime.MutableState

private class HeuteMessDialogGewicht(private val messDialog: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        messDialog.value = "weight"
    }
}
