/*
 * Used as a () -> Unit action: invoking it passes "glucose" to the messDialog callback.
 */
package de.lorvoro.neuesleben.ui

internal class HeuteMessDialogGlukose(private val messDialog: (String) -> Unit) : () -> Unit {
    override fun invoke() {
        messDialog("glucose")
    }
}
