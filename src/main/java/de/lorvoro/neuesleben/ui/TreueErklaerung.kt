/*
 * Places a 4 dp gap above a Karte card that holds the explanation text, passing one colour scheme
 * through to it.
 */
package de.lorvoro.neuesleben.ui

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class TreueErklaerung(private val cs: ColorScheme) {
    @Composable
    fun invoke(item: LazyItemScope) {
        Spacer(Modifier.height(4.dp))
        Karte {
            // Inside Karte's block, this is the lambda's receiver, handed on as the ColumnScope
            // that the text expects.
            TreueErklaerungText(cs).invoke(this)
        }
    }
}
