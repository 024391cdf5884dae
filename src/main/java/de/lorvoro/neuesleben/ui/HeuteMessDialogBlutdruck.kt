/*
 * Used as a () -> Unit action: invoking it sets the shared messDialog state to "blood_pressure".
 */
package de.lorvoro.neuesleben.ui

import androidx.compose.runtime.MutableState

private class HeuteMessDialogBlutdruck(private val messDialog: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        messDialog.value = "blood_pressure"
    }
}
