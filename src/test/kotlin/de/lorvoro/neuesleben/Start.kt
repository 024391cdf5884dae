package de.lorvoro.neuesleben

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import de.lorvoro.neuesleben.ui.HauptActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README: `mvn -B -q test-compile exec:exec@start`): the app in its host, Robolectric,
 * as Android starts it (App, then HauptActivity), with the server stand-in running on 127.0.0.1
 * and neuesleben.server pointing at it. Prints the texts of the first screen and writes a
 * screenshot to target/start.png. Not a test: surefire does not pick it up.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @get:Rule(order = 0)
    val server = ServerRegel()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<HauptActivity>()

    @Test
    fun start() {
        compose.waitForIdle()
        println("Neues Leben läuft gegen den Server-Stand-in ${server.adresse}. Auf dem Bildschirm:")
        texte(compose.onRoot().fetchSemanticsNode()).forEach { println("  $it") }
        val bild = File("target/start.png")
        bild.outputStream().use {
            compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        println("Bildschirmfoto: ${bild.absolutePath}")
    }

    private fun texte(k: SemanticsNode): List<String> =
        (k.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            k.children.flatMap { texte(it) }
}
