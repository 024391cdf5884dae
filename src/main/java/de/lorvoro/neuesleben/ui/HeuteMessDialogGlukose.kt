/*
 * Used as a () -> Unit action: invoking it sets the shared messDialog state to "glucose".
 */
package de.lorvoro.neuesleben.ui

import androidx.compose.runtime.MutableState

private class HeuteMessDialogGlukose(private val messDialog: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        messDialog.value = "glucose"
    }
}
