/*
 * Used as a () -> Unit action: invoking it passes "weight" to the messDialog callback.
 */
package de.lorvoro.neuesleben.ui

internal class HeuteMessDialogGewicht(private val messDialog: (String) -> Unit) : () -> Unit {
    override fun invoke() {
        messDialog("weight")
    }
}
