/*
 * Used as a () -> Unit action: invoking it passes "blood_pressure" to the messDialog callback.
 */
package de.lorvoro.neuesleben.ui

internal class HeuteMessDialogBlutdruck(private val messDialog: (String) -> Unit) : () -> Unit {
    override fun invoke() {
        messDialog("blood_pressure")
    }
}
