package de.lorvoro.neuesleben.ui

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.lorvoro.neuesleben.erinnerung.Lautstaerke

internal class HeuteKarteEintrag(
    private val cs: ColorScheme,
    private val laut: MutableState<Lautstaerke.Stand>,
    private val ctx: Context,
) {
    @Composable operator fun LazyItemScope.invoke() {
        Karte(hervorgehoben = true) {
            val stand = laut.value
            Text(if (stand.stufe == Lautstaerke.Stufe.AUS) "Erinnerung aus" else "Erinnerung leise",
                color = cs.error, style = MaterialTheme.typography.titleMedium)
            Text(Lautstaerke.text(stand) + " Die Erinnerung folgt der Wecker-Lautstärke des Handys; Bildschirm und Vibration kommen trotzdem.",
                style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(10.dp))
            GrosserKnopf("Lautstärke erhöhen", wichtig = true, onClick = { lautstaerkeErhoehen(ctx, laut) })
        }
    }
}
