/*
 * Holds the app-wide dark-mode flag that Thema collects; it starts light.
 */
package de.lorvoro.neuesleben.ui

import kotlinx.coroutines.flow.MutableStateFlow

/** Globaler Dunkelmodus. */
object ThemaModus {
    val dunkel = MutableStateFlow(false)
}
