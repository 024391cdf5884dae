/*
 * Bundles four Compose colors into one data class compared by value.
 */
package de.lorvoro.neuesleben.ui

import androidx.compose.ui.graphics.Color

data class AmpelFarben(val gruen: Color, val gelb: Color, val rot: Color, val grau: Color)
