package de.lorvoro.neuesleben.ui

import android.content.Context
import de.lorvoro.neuesleben.erinnerung.Lautstaerke

/** Erhöht die Lautstärke; den neuen Stand liest die Heute-Ansicht bei ihrer nächsten Abfrage. */
internal fun lautstaerkeErhoehen(ctx: Context) {
                        Lautstaerke.erhoehen(ctx)
}
