package de.lorvoro.neuesleben.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import de.lorvoro.neuesleben.erinnerung.Lautstaerke

/** Erhöht die Lautstärke und übernimmt danach den neuen Stand. */
internal class LautstaerkeErhoehen(private val ctx: Context, private val laut: MutableState<Lautstaerke.Stand?>) : () -> Unit {
    override fun invoke() {
                        Lautstaerke.erhoehen(ctx)
                        // The level is read back after raising it, so the state shows the new
                        // value.
                        laut.value = Lautstaerke.stand(ctx)
    }
}
